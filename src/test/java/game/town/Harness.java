package game.town;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in the headless emulator for each test, with an empty record store,
 * and plays it by pressing keys on its canvas.
 */
public abstract class Harness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = 50, LEFT = 52, FIVE = 53, RIGHT = 54, DOWN = 56;

    nurturanceMID midlet;
    GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "game.town.nurturanceMID"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof nurturanceMID);
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
    }

    @After
    public void stopMidlet() throws Exception {
        midlet.suspended = false;
        canvas.running = false;
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    void frames(int count) throws Exception {
        long target = canvas.frameCounter + count;
        waitFor(count + " frames", () -> canvas.frameCounter >= target);
    }

    void press(int key) throws Exception {
        hold(key, 2);
    }

    void hold(int key, int frameCount) throws Exception {
        canvas.keyPressed(key);
        frames(frameCount);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Skips the splash, confirms the intro and waits until the main menu takes keys. */
    void toMenu() throws Exception {
        waitFor("the splash", () -> canvas.menuScreen.state == 4);
        press(FIVE);
        waitFor("the intro prompt", () -> canvas.menuScreen.state == 7 && canvas.menuScreen.timer == 0);
        press(FIVE);
        waitForMenu();
    }

    void waitForMenu() throws Exception {
        waitFor("the main menu", () -> canvas.scene == 2 && canvas.menuScreen.state == 5
            && canvas.menuScreen.timer >= 59 && canvas.transition == 0);
    }

    /** Saves a record past its opening, as a game in progress, before the menu reads it. */
    void seed(int week, int popularity, int money) {
        canvas.assets.reset();
        canvas.assets.week = week;
        canvas.assets.popularity = popularity;
        canvas.assets.money = money;
        canvas.assets.hasEvent = false;
        canvas.assets.hasSave = true;
        canvas.assets.save();
    }

    /** Continues the seeded record from the menu and waits until the map takes keys. */
    TownScene continueToMap() throws Exception {
        toMenu();
        press(FIVE);
        return waitForMap();
    }

    TownScene waitForMap() throws Exception {
        waitFor("the map", () -> canvas.scene == 4 && canvas.transition == 0 && canvas.townScene.active
            && !canvas.townScene.pointEntering);
        return canvas.townScene;
    }

    /** Puts the town's point on a house and confirms there. */
    void enterHouse(TownScene town, int house) throws Exception {
        town.pointX = GameData.houseStats[house][0] + 1;
        town.pointY = GameData.houseStats[house][1] + 1;
        waitFor("the point over the house", () -> canvas.currentHouse == house);
        press(FIVE);
    }

    /** A record read back from the store, as the next run of the program reads it. */
    Assets saved() {
        return new Assets(canvas);
    }
}
