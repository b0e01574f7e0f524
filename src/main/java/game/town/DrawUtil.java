package game.town;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing and text helpers shared by the scenes.
 */
public final class DrawUtil {

    /**
     * Draws text with a 1 px outline: the outline colour at the four neighbouring offsets, then
     * the text colour on top.
     */
    public static void drawText(Graphics g, int outlineColor, int color, String text, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the width x height region at (srcX, srcY) of the image with its top-left at (x, y).
     */
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int x, int y, int width, int height) {
        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits text into lines no wider than width: at '\n', else after the last of breakChars
     * that fits, else between the last two characters that fit (the Chinese texts have no
     * spaces).
     */
    public static Vector wrapText(String text, Font font, int width, String breakChars) {
        Vector lines = new Vector();
        int start = 0;
        int lastBreak = -1;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastBreak = -1;
                continue;
            }
            if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                int end = lastBreak >= start ? lastBreak + 1 : i;
                lines.addElement(text.substring(start, end));
                start = end;
                lastBreak = -1;
            }
            if (breakChars.indexOf(c) >= 0) {
                lastBreak = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        return lines;
    }

    /**
     * Draws text in black, wrapped to width, one line every lineHeight pixels from y. The callers
     * draw it over a panel they have just filled.
     */
    public static void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int lineHeight) {
        g.setColor(0);
        Vector lines = wrapText(text, GameData.font, width, ",!. ");
        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), x, y + i * lineHeight, anchor);
        }
    }

    /**
     * Replaces every occurrence of from in text with to.
     */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Whether the point (x, y) lies inside rect.
     */
    public static boolean contains(int x, int y, Rect rect) {
        return x >= rect.x && x < rect.x + rect.width && y >= rect.y && y < rect.y + rect.height;
    }
}
