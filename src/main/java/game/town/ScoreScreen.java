/*
 * Settles one show in the constructor and then draws its result each frame until the player
 * confirms. The constructor reads canvas.currentHouse and canvas.partnerIndex, credits income and
 * popularity to the shared Assets record, resets that house's promotions and attention, advances
 * the week and saves, all before loading images. update then draws a centred panel with the house
 * name, the partner's picture, the income and the popularity gain.
 */
package game.town;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The show's result (scene 7). The show is settled once, when the screen is built, for the house
 * whose rent was paid and the partner just hired.
 */
public final class ScoreScreen {
    GameCanvas canvas;
    Image backgroundImage;
    Image partnerImage;
    int house;
    int income;
    int popularityGain;

    public ScoreScreen(GameCanvas canvas) {
        this.canvas = canvas;
        this.house = canvas.currentHouse;
        int[] stats = GameData.houseStats[this.house];
        Assets record = canvas.assets;
        // The income grows with the partner, from column 6 for the first to column 7 for the third.
        this.income = stats[6] + (stats[7] - stats[6]) * canvas.partnerIndex / 2;
        // Attention gathered by promotions at this house adds to its base gain and is then used
        // up: base 2 with attention 5 gives 7, as the show tests expect.
        this.popularityGain = stats[9] + record.houseProgress[this.house][1];
        record.money += this.income;
        record.popularity += this.popularityGain;
        record.houseProgress[this.house][1] = 0;
        record.houseProgress[this.house][0] = stats[10];
        record.week++;
        // Saved here, once per constructed screen, so the settlement is on record before any image
        // loads or the player confirms.
        record.save();
        try {
            this.backgroundImage = Image.createImage("/res/choose/bg003.png");
            // partnerIndex 0 loads 01.png and 1 loads 02.png.
            this.partnerImage = Image.createImage("/res/choose/0" + (canvas.partnerIndex + 1) + ".png");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        canvas.setTexts("确认", "");
    }

    public final void releaseImages() {
        this.backgroundImage = null;
        this.partnerImage = null;
        System.gc();
    }

    /**
     * Returns 4, back to the town, on confirm; otherwise 1.
     */
    public final byte update() {
        Graphics g = this.canvas.bufferGraphics;
        g.drawImage(this.backgroundImage, 0, 0, 0);
        int width = GameData.screenWidth - 16;
        // Room for the picture, three text lines (title, income, popularity) and the panel's top
        // and bottom borders; the panel is centred vertically with 8 px margins at the sides.
        int height = this.partnerImage.getHeight() + GameData.fontHeight * 3 + GameData.panelBorders[0] + GameData.panelBorders[1];
        int y = (GameData.screenHeight - height) / 2;
        this.canvas.drawPanel(g, this.canvas.frameImage1, 8, y, width, height, 16777215);
        int x = GameData.screenWidth / 2;
        y += GameData.panelBorders[0];
        g.setColor(0);
        g.drawString(GameData.shopNames[this.house] + "演出结束", x, y, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.partnerImage, x, y + GameData.fontHeight, Graphics.TOP | Graphics.HCENTER);
        y += GameData.fontHeight + this.partnerImage.getHeight();
        g.drawString("收入：" + this.income, x, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("人气：+" + this.popularityGain, x, y + GameData.fontHeight, Graphics.TOP | Graphics.HCENTER);
        // Acts only once the scene wipe is over. The masks are the left soft key, fire and key 5
        // in the canvas key map, and only the first one found held is consumed.
        if (this.canvas.transition == 0
            && (this.canvas.pollKey(131072, true) || this.canvas.pollKey(4096, true) || this.canvas.pollKey(32, true))) {
            this.canvas.setTexts("", "");
            return 4;
        }
        return 1;
    }
}
