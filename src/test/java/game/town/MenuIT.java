/*
 * Drives the main menu in the headless emulator: the splash and intro that lead to it, cursor wrap
 * and its start on continue when a record exists, the scrolling help and about pages, exit, and
 * pausing the loop.
 */
package game.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuIT extends Harness {

    @Test
    public void startShowsTheSplashThenTheIntroThenTheMenu() throws Exception {
        MenuScreen menu = canvas.menuScreen;
        waitFor("the splash", () -> menu.state == 4 && menu.logoImage != null);
        waitFor("the intro", () -> menu.state == 7 && menu.logoImage != null);
        // Confirm is ignored until the prompt shows.
        press(FIVE);
        // The early press leaves the intro in state 7.
        assertEquals(7, menu.state);
        waitFor("the prompt", () -> menu.timer == 0);
        press(FIVE);
        waitForMenu();
        assertEquals(5, menu.menuLabels.length);
        assertEquals(0, menu.selected);
    }

    @Test
    public void theCursorWrapsOverTheFiveItems() throws Exception {
        toMenu();
        // From item 0, up wraps to the last of the five items; down and right both step forward.
        press(UP);
        assertEquals(4, canvas.menuScreen.selected);
        press(DOWN);
        assertEquals(0, canvas.menuScreen.selected);
        press(RIGHT);
        assertEquals(1, canvas.menuScreen.selected);
    }

    @Test
    public void theCursorStartsOnContinueWhenASaveExists() throws Exception {
        seed(3, 5, 900);
        toMenu();
        assertEquals(1, canvas.menuScreen.selected);
    }

    @Test
    public void helpAndAboutScrollAndReturnToTheirItem() throws Exception {
        toMenu();
        MenuScreen menu = canvas.menuScreen;
        press(DOWN);
        press(DOWN);
        // Two downs reach item 2, help.
        press(FIVE);
        waitFor("help", () -> menu.state == 8 && canvas.transition == 0);
        assertTrue(menu.items.size() > menu.visibleRows);
        assertTrue(((String) menu.items.elementAt(0)).startsWith("游戏目标"));
        // Scrolling stops at 0 going up and at items.size() - visibleRows going down, however many
        // presses are made.
        press(UP);
        assertEquals(0, menu.scrollTop);
        for (int i = 0; i < menu.items.size(); ++i) {
            press(DOWN);
        }
        assertEquals(menu.items.size() - menu.visibleRows, menu.scrollTop);
        // Leaving help by the left soft key puts the cursor back on the item that opened it.
        press(LEFT_SOFT);
        waitFor("the menu", () -> menu.state == 5);
        assertEquals(2, menu.selected);

        press(DOWN);
        // Fire confirms like key 5; item 3 opens about, whose page has eight lines.
        press(FIRE);
        waitFor("about", () -> menu.state == 6);
        assertEquals(8, menu.items.size());
        assertEquals("游戏说明：", menu.items.elementAt(0));
        press(FIVE);
        waitFor("the menu", () -> menu.state == 5);
        assertEquals(3, menu.selected);
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        toMenu();
        Thread loop = canvas.thread;
        // Up from item 0 wraps to item 4, exit.
        press(UP);
        press(FIVE);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Exit clears running, and the loop thread ends rather than lingering.
        assertFalse(canvas.running);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void pauseSuspendsTheLoopAndStartResumesIt() throws Exception {
        toMenu();
        Thread loop = canvas.thread;
        // Key 1 is one the menu does not read, so only the pause clears it.
        canvas.keyPressed(49);
        midlet.pauseApp();
        // While the game is paused another screen (a call) takes the display.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        assertTrue(midlet.suspended);
        // Pausing clears any held key bits.
        assertEquals(0, canvas.keyState);
        Thread.sleep(100);
        // The first sleep lets a frame already in progress finish; after it the frame counter must
        // stand still.
        long frame = canvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, canvas.frameCounter);
        midlet.startApp();
        frames(3);
        assertFalse(midlet.suspended);
        // Resuming reuses the same loop thread instead of starting a new one.
        assertSame(loop, canvas.thread);
    }
}
