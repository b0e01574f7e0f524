/*
 * Checks canvas and record helpers inside the running emulator: key polling and mapping, the side
 * panel's slide, text loading and wrapping, the order of the scene wipe, and the record's save,
 * load and reset.
 */
package game.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on. The loop is paused first where a test drives the canvas by hand.
 */
public class RulesIT extends Harness {

    /**
     * The sleep gives the loop time to stop before fields are changed by hand.
     */
    void pause() throws Exception {
        midlet.pauseApp();
        Thread.sleep(100);
    }

    @Test
    public void pollKeyTestsEveryBitAndConsumesOnlyWhenAsked() throws Exception {
        pause();
        canvas.keyState = 4 | 32;
        assertTrue(canvas.pollKey(4, false));
        assertEquals(4 | 32, canvas.keyState);
        // A mask holds only when every bit is set: 64 is missing, so this fails and consumes
        // nothing, leaving both bits for the next line.
        assertFalse(canvas.pollKey(4 | 64, true));
        assertTrue(canvas.pollKey(4 | 32, true));
        assertEquals(0, canvas.keyState);
        assertFalse(canvas.pollKey(4, true));
    }

    @Test
    public void keyPressedDropsARepeatInTheSameFrameAndReleaseClearsItsBit() throws Exception {
        pause();
        // Pressing a key again within the same frame is dropped, even after its bit was consumed;
        // another key, or the same key in a later frame, is accepted.
        canvas.frameCounter = 40;
        canvas.keyPressed(UP);
        canvas.pollKey(4, true);
        canvas.keyPressed(UP);
        assertEquals(0, canvas.keyState);
        canvas.keyPressed(LEFT);
        assertEquals(16, canvas.keyState);
        canvas.frameCounter = 41;
        canvas.keyPressed(UP);
        assertEquals(16 | 4, canvas.keyState);
        canvas.keyReleased(LEFT);
        assertEquals(4, canvas.keyState);
    }

    @Test
    public void keyCodesMapToSoftKeysDigitsAndGameActions() throws Exception {
        pause();
        // Digit keys map to 1 << digit (48, key 0, gives 1; 53, key 5, gives 32; 57, key 9, gives
        // 512); -6 and 21 both give the left soft bit, -7 and 22 the right one.
        int[][] expected = {{-6, 131072}, {21, 131072}, {-7, 262144}, {22, 262144}, {-8, 524288},
            {35, 65536}, {42, 32768}, {48, 1}, {53, 32}, {57, 512},
            {-1, 1024}, {-2, 16384}, {-3, 2048}, {-4, 8192}, {-5, 4096}};
        for (int i = 0; i < expected.length; ++i) {
            // Cleared before each key so only that key's bit is compared.
            canvas.clearInput();
            canvas.keyPressed(expected[i][0]);
            assertEquals("key " + expected[i][0], expected[i][1], canvas.keyState);
        }
        canvas.clearInput();
        canvas.keyPressed(99);
        assertEquals(0, canvas.keyState);
    }

    @Test
    public void theSidePanelSlidesInFromEitherSideUntilItIsWhole() throws Exception {
        pause();
        // The panel's expected width: the first label, the side borders and 8 px.
        int width = GameData.font.stringWidth(GameData.choiceLabels[0]) + GameData.panelBorders[2]
            + GameData.panelBorders[3] + 8;
        for (int side = 0; side < 2; ++side) {
            canvas.scrollOffset = 0;
            for (int i = 0; i < 8; ++i) {
                canvas.drawSidePanel(side);
            }
            // After eight calls the offset rests at the width rounded down to a multiple of 4,
            // from either side; a width of 70 would end at 68.
            assertEquals("side " + side, width / 4 * 4, canvas.scrollOffset);
        }
    }

    @Test
    public void loadStringReadsTheOffsetTableAndFillsTheName() throws Exception {
        pause();
        canvas.loadData("info");
        InputStream in = getClass().getResourceAsStream("/res/info.bin");
        int length = 0;
        while (in.read() >= 0) {
            ++length;
        }
        // loadData keeps the whole file: its byte count must match the resource's.
        assertEquals(length, canvas.resourceBytes.length);
        assertTrue(canvas.loadString(9).startsWith("游戏目标"));

        byte[] text = "ab%char%c".getBytes("UTF-8");
        // A hand-built resource: two texts, each given by two four-byte entries holding its first
        // and last byte offsets, then the UTF-8 text from offset 16.
        canvas.resourceBytes = new byte[16 + text.length];
        // Text 0 is "ab", text 1 runs from its start to the end.
        canvas.resourceBytes[0] = 16;
        canvas.resourceBytes[4] = 17;
        canvas.resourceBytes[8] = 16;
        canvas.resourceBytes[12] = (byte) (16 + text.length - 1);
        System.arraycopy(text, 0, canvas.resourceBytes, 16, text.length);
        assertEquals("ab", canvas.loadString(0));
        // %char% is replaced by the record's charName.
        assertEquals("ab" + canvas.assets.charName + "c", canvas.loadString(1));
        // Indices outside the two-entry table give null.
        assertNull(canvas.loadString(-1));
        assertNull(canvas.loadString(2));
    }

    @Test
    public void wrappedTextBreaksAtNewlinesBreakCharsAndElseAnywhereAndDrawsInBlack() throws Exception {
        // Four characters fit: the newline ends 一二, 三四五六 fills the width and 七八九 is the rest; in
        // the second text the comma is the last break that fits, so it stays on the first line.
        int width = GameData.font.stringWidth("一二三四");
        Vector lines = DrawUtil.wrapText("一二\n三四五六七八九", GameData.font, width, ",");
        assertEquals(3, lines.size());
        assertEquals("一二", lines.elementAt(0));
        assertEquals("三四五六", lines.elementAt(1));
        assertEquals("七八九", lines.elementAt(2));
        lines = DrawUtil.wrapText("一二,三四五", GameData.font, width, ",");
        assertEquals("一二,", lines.elementAt(0));
        assertEquals("三四五", lines.elementAt(1));

        // The popups fill their panel and then draw the text without choosing a colour.
        Image image = Image.createImage(width, 40);
        Graphics g = image.getGraphics();
        g.setColor(GameData.highlightColors[0]);
        g.fillRect(0, 0, width, 40);
        DrawUtil.drawWrapped(g, "一二三四五", 0, 0, width, Graphics.TOP | Graphics.LEFT, GameData.fontHeight);
        int[] pixels = new int[width * 40];
        image.getRGB(pixels, 0, width, 0, 0, width, 40);
        // Counts pixels whose blue byte is under 0x80; this relies on the highlight fill not
        // counting, so any dark pixel is the text.
        int dark = 0;
        for (int i = 0; i < pixels.length; ++i) {
            dark += (pixels[i] & 0xff) < 0x80 ? 1 : 0;
        }
        assertTrue(dark > 0);
    }

    @Test
    public void theWipeChangesTheSceneOnceTheScreenIsCovered() throws Exception {
        toMenu();
        MenuScreen menu = canvas.menuScreen;
        press(FIVE);
        // The wipe has three phases: transition 1 covers the menu while scene is still 2 with 4
        // pending, the scene switches under transition 2, and at 0 both pendingScene and nextScene
        // fall back to 1.
        waitFor("the wipe out", () -> canvas.transition == 1);
        assertEquals(2, canvas.scene);
        assertEquals(4, canvas.pendingScene);
        waitFor("the town", () -> canvas.scene == 4);
        assertEquals(2, canvas.transition);
        waitFor("the wipe in's end", () -> canvas.transition == 0);
        assertEquals(1, canvas.pendingScene);
        assertEquals(1, canvas.nextScene);
        assertNotNull(canvas.townScene);
        assertNull(menu.logoImage);
    }

    @Test
    public void theRecordSavesLoadsAndResetsKeepingBonusAndSound() throws Exception {
        Assets record = canvas.assets;
        // A fresh store has no record yet.
        assertFalse(saved().hasSave);
        record.money = 4321;
        record.bonus = 2000;
        record.popularity = 33;
        record.week = 12;
        record.houseProgress[3][0] = 2;
        record.houseProgress[3][1] = 7;
        record.soundOn = false;
        record.save();
        Assets loaded = saved();
        assertTrue(loaded.hasSave);
        assertEquals(4321, loaded.money);
        assertEquals(2000, loaded.bonus);
        assertEquals(33, loaded.popularity);
        assertEquals(12, loaded.week);
        assertEquals(7, loaded.houseProgress[3][1]);
        assertFalse(loaded.soundOn);

        // Reset keeps bonus and soundOn, adds the bonus to START_MONEY and clears the rest; it
        // changes the object only, not the store.
        loaded.reset();
        assertEquals(Assets.START_MONEY + 2000, loaded.money);
        assertEquals(2000, loaded.bonus);
        assertEquals(0, loaded.popularity);
        assertEquals(1, loaded.week);
        assertEquals(0, loaded.houseProgress[3][0]);
        assertEquals(0, loaded.houseProgress[3][1]);
        assertTrue(loaded.hasEvent);
        assertFalse(loaded.soundOn);
    }
}
