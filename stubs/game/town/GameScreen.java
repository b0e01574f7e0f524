/*
 * Stand-in for the SMS billing screen of an outside billing service, which is not part of this
 * program. It never charges: it shows that the payment cannot be made, and any key answers
 * unpaid (state 2) and hands back to the game.
 */
package game.town;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas {
    nurturanceMID midlet;
    /** 0 = showing; the MIDlet reads 1 or 3 as paid and 2 as failed. */
    int state;

    public GameScreen(nurturanceMID midlet, String fee, String code) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void update() {
        this.repaint();
    }

    public void release() {
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.drawString("无法支付", this.getWidth() / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("按任意键返回", this.getWidth() / 2, this.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        this.state = 2;
        this.midlet.returnToScreen();
    }
}
