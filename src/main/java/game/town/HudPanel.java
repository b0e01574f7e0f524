package game.town;

/**
 * Opens the recharge (billing) screen over the game.
 */
public final class HudPanel {
    GameCanvas canvas;

    public HudPanel(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * mode is handed to the MIDlet, which credits the payment for mode 0.
     */
    public final void show(int mode) {
        this.canvas.midlet.openScreen(mode);
    }
}
