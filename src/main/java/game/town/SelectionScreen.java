/*
 * Shows the pause choice in the side panel and moves the shared canvas.arrowIndex with wrap-around
 * until a confirm key returns the next scene.
 */
package game.town;

/**
 * The pause choice (scene 3): GameData.choiceLabels in the side panel, 继续 back to the town or
 * 退出 to the menu.
 */
public final class SelectionScreen {
    GameCanvas canvas;
    int stage;

    public SelectionScreen(GameCanvas canvas, int selection, int stage) {
        this.canvas = canvas;
        this.stage = stage;
        // The caller picks the starting row by passing it as selection.
        canvas.arrowIndex = selection;
    }

    public final void releaseImages() {
    }

    public final byte update() {
        this.canvas.drawSidePanel(0);
        int count = GameData.choiceLabels.length;
        if (this.canvas.pollKey(1024, true) || this.canvas.pollKey(4, true)) {
            // Adding count before subtracting keeps the index non-negative: with two labels, 0
            // moves to 1.
            this.canvas.arrowIndex = (this.canvas.arrowIndex + count - 1) % count;
        } else if (this.canvas.pollKey(16384, true) || this.canvas.pollKey(256, true)) {
            this.canvas.arrowIndex = (this.canvas.arrowIndex + 1) % count;
        } else if (this.canvas.pollKey(131072, true) || this.canvas.pollKey(4096, true) || this.canvas.pollKey(32, true)) {
            this.canvas.resumePending = false;
            return (byte) (this.canvas.arrowIndex == 0 ? 4 : 2);
        }
        return 1;
    }
}
