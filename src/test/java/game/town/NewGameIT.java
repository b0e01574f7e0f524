/*
 * Checks how Start and Continue on the main menu set up the record: a fresh game is saved at once
 * with its opening due, starting over an existing record asks first and keeps the bonus, and
 * continuing reloads the store.
 */
package game.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameIT extends Harness {

    @Test
    public void startWithoutASaveSavesANewRecordAndOpensTheTown() throws Exception {
        toMenu();
        press(FIVE);
        waitFor("the town", () -> canvas.scene == 4);
        Assets record = saved();
        assertTrue(record.hasSave);
        assertTrue(record.hasEvent);
        assertEquals(1, record.week);
        assertEquals(Assets.START_MONEY, record.money);
    }

    @Test
    public void startOverASaveAsksAndResetsKeepingTheBonus() throws Exception {
        seed(9, 30, 5000);
        canvas.assets.bonus = 2000;
        canvas.assets.save();
        toMenu();
        // The saved record puts the cursor on continue, so up selects start.
        press(UP);
        press(FIVE);
        assertTrue(canvas.showMessage);
        assertEquals("是", canvas.leftLabel);
        assertEquals("否", canvas.rightLabel);
        press(RIGHT_SOFT);
        assertFalse(canvas.showMessage);
        // Declining reset nothing in the store.
        assertEquals(9, saved().week);

        press(FIVE);
        assertTrue(canvas.showMessage);
        press(LEFT_SOFT);
        waitFor("the town", () -> canvas.scene == 4);
        Assets record = saved();
        assertEquals(1, record.week);
        assertEquals(0, record.popularity);
        // START_MONEY plus the 2000 bonus, which reset adds on top.
        assertEquals(Assets.START_MONEY + 2000, record.money);
        assertEquals(2000, record.bonus);
        assertTrue(record.hasEvent);
    }

    @Test
    public void continueLoadsTheSavedRecordAndOpensTheTown() throws Exception {
        seed(5, 12, 900);
        // Changed only in memory; continue must read the store back, giving week 5.
        canvas.assets.week = 99;
        toMenu();
        press(FIVE);
        waitFor("the town", () -> canvas.scene == 4);
        assertEquals(5, canvas.assets.week);
        assertEquals(12, canvas.assets.popularity);
        assertEquals(900, canvas.assets.money);
    }
}
