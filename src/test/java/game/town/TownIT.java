/*
 * Integration tests drive the game through the shared harness: they seed saved values, press or
 * hold keys, and poll the canvas until an expected scene, script node or flag appears. Flows that
 * end a game finish by waiting for the menu.
 */
package game.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownIT extends Harness {

    @Test
    public void aNewGamePlaysTheOpeningAndHandsOverToTheMap() throws Exception {
        toMenu();
        press(FIVE);
        // Scene 4 with a dialog shown marks a script playing in the town scene.
        waitFor("the opening", () -> canvas.scene == 4 && canvas.townScene.dialogShown);
        assertEquals(0, canvas.townScene.nodeIndex);
        TownScene town = waitForMap();
        assertEquals(4, town.nodeIndex);
        assertFalse(canvas.assets.hasEvent);
        assertFalse(saved().hasEvent);
    }

    @Test
    public void theGoalMetAndTheWeeksRunOutEndAtTheMenu() throws Exception {
        seed(10, 100, 500);
        toMenu();
        press(FIVE);
        waitFor("the goal's script", () -> canvas.scene == 4 && canvas.townScene.dialogShown);
        assertEquals(2, canvas.townScene.nodeIndex);
        waitFor("its close", () -> canvas.townScene.nodeIndex == 3);
        waitForMenu();

        // Only the first two seeded values change, yet node 5 plays instead of node 2.
        seed(61, 50, 500);
        press(FIVE);
        waitFor("the last week's script", () -> canvas.scene == 4 && canvas.townScene.dialogShown);
        assertEquals(5, canvas.townScene.nodeIndex);
        waitForMenu();
    }

    @Test
    public void thePointStaysInBoundsAndNamesTheHouseUnderIt() throws Exception {
        seed(2, 0, 500);
        TownScene town = continueToMap();
        // Holding left pins the point at x 2, and holding right pins it at the screen width minus
        // the point width minus 2.
        hold(LEFT, 60);
        assertEquals(2, town.pointX);
        hold(UP, 30);
        // The point stops one step inside the bound rather than being clamped onto it.
        assertTrue(town.pointY > town.topBound && town.pointY - town.stepY <= town.topBound);
        hold(RIGHT, 70);
        assertEquals(GameData.screenWidth - town.pointWidth - 2, town.pointX);
        hold(DOWN, 70);
        // The bottom limit is the screen height minus the banner height plus 15, with the same
        // one-step-short rule.
        int bottom = GameData.screenHeight - canvas.bannerHeight + 15;
        assertTrue(town.pointY + town.pointHeight < bottom && town.pointY + town.stepY + town.pointHeight >= bottom);

        town.pointX = 90;
        town.pointY = 70;
        canvas.keyPressed(DOWN);
        waitFor("the point over the tea house", () -> canvas.currentHouse == 0);
        canvas.keyReleased(DOWN);
        int[] house = GameData.houseStats[0];
        // Entries 1 and 3 of a house row are treated as its top and height.
        assertTrue(town.pointY >= house[1] && town.pointY < house[1] + house[3]);
    }

    @Test
    public void theRightSoftKeyOpensTheTownMenu() throws Exception {
        seed(2, 0, 500);
        continueToMap();
        press(RIGHT_SOFT);
        assertTrue(canvas.menuOpen);
        press(FIVE);
        assertFalse(canvas.menuOpen);
        press(RIGHT_SOFT);
        // Moving down selects the second entry, and five there leaves for the menu.
        press(DOWN);
        assertEquals(1, canvas.arrowIndex);
        press(FIVE);
        waitForMenu();
    }
}
