/*
 * Runs the partner-hiring menu. Each update call draws the background, the soft-key panels, the
 * portrait, the three option images and the pointer, and it reads keys only once game.transition
 * is 0. Left and right keys move the selection around three options with wrap-around. Confirm
 * checks popularity and then money against hireRequirements, and on success it deducts the fee and
 * returns 7. Otherwise it opens a message whose kind, held in pendingResult, decides which keys
 * close it on later frames. A return of 1 keeps this screen active.
 */
package game.town;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HireScreen {
    GameCanvas game;
    Image backgroundImage;
    Image peopleImage;
    Image eyeImage;
    Image mouthImage;
    Image pointerImage;
    Image[] optionImages;
    int selectedIndex;
    boolean showCost;
    boolean menuActive;
    boolean detailShown;
    int pendingResult;
    int topBarHeight;

    public HireScreen(GameCanvas gameCanvas) {
        this.optionImages = new Image[3];
        this.menuActive = false;
        this.showCost = false;
        this.selectedIndex = 0;
        this.detailShown = false;
        // Top bar height is the font height plus the top and bottom margins; a 12 px font with
        // margins 4 and 4 gives 20.
        this.topBarHeight = GameData.fontHeight + GameData.panelMargins[0] + GameData.panelMargins[1];
        this.game = gameCanvas;
        // All loads share one try block, so the first exception is logged and every image after it
        // stays null.
        try {
            this.backgroundImage = Image.createImage("/res/choose/bg003.png");
            this.peopleImage = Image.createImage("/res/people/people.png");
            this.eyeImage = Image.createImage("/res/people/eye.png");
            this.mouthImage = Image.createImage("/res/people/mouth.png");
            this.pointerImage = Image.createImage("/res/map/point.png");
            Image.createImage("/res/jian01.png");

            for (int i = 0; i < this.optionImages.length; ++i) {
                // Builds paths "/res/choose/01.png" to "03.png" for i = 0 to 2.
                this.optionImages[i] = Image.createImage("/res/choose/0" + (i + 1) + ".png");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Clears every image reference, including each option slot, then asks the VM to run garbage
     * collection.
     */
    public final void releaseImages() {
        this.backgroundImage = null;
        this.peopleImage = null;
        this.eyeImage = null;
        this.mouthImage = null;
        this.pointerImage = null;
        for (int i = 0; i < this.optionImages.length; ++i) {
            this.optionImages[i] = null;
        }
        System.gc();
    }

    /**
     * Returns 7 after a paid hire and 1 otherwise. An open message is handled first, then the menu
     * keys.
     */
    private byte handleInput() {
        if (this.game.showMessage) {
            if (this.pendingResult == 1) {
                // For the popularity message, only key code 262144 closes it, and the soft-key
                // labels are then blanked.
                if (this.game.pollKey(262144, true)) {
                    this.detailShown = false;
                    this.game.showMessage = false;
                    this.game.setTexts("", "");
                }
            } else if (this.pendingResult == 2) {
                // For the money message, key 131072 closes it and calls hud.show(0), while 262144
                // only closes it; both restore the menu labels.
                if (this.game.pollKey(131072, true)) {
                    this.detailShown = false;
                    this.game.showMessage = false;
                    this.game.setTexts("继续", "返回");
                    this.game.hud.show(0);
                } else if (this.game.pollKey(262144, true)) {
                    this.detailShown = false;
                    this.game.showMessage = false;
                    this.game.setTexts("继续", "返回");
                }
            }
        }
        // While detailShown is true, menu keys are ignored, so a message blocks selection.
        if (this.menuActive && !this.detailShown) {
            if (this.game.pollKey(2048, true) || this.game.pollKey(16, true)) {
                // Adding 2 modulo 3 steps back with wrap-around: 0 becomes 2, and 2 becomes 1.
                this.selectedIndex = (this.selectedIndex + 2) % 3;
            } else if (this.game.pollKey(8192, true) || this.game.pollKey(64, true)) {
                // Steps forward with wrap-around: 2 becomes 0.
                this.selectedIndex = (this.selectedIndex + 1) % 3;
            } else if (this.game.pollKey(131072, true) || this.game.pollKey(4096, true) || this.game.pollKey(32, true)) {
                if (this.game.assets.popularity >= GameData.hireRequirements[this.selectedIndex][0]) {
                    this.showCost = false;
                    // partnerIndex is set once popularity passes, even if the money check that
                    // follows fails.
                    this.game.partnerIndex = this.selectedIndex;
                    // For option 1, which needs 20 popularity and a fee of 400, a player with 20
                    // popularity and 500 money is left with 100 and 7 is returned; with 300 money
                    // the shortage message appears instead.
                    if (this.game.assets.money >= GameData.hireRequirements[this.selectedIndex][1]) {
                        this.game.assets.money -= GameData.hireRequirements[this.selectedIndex][1];
                        this.game.setTexts("", "");
                        this.menuActive = false;
                        return 7;
                    }
                    this.pendingResult = 2;
                    this.detailShown = true;
                    this.game.showMessage = true;
                    this.game.message = "对不起，您的金额不足！";
                    this.game.setTexts("充值", "返回");
                } else {
                    this.pendingResult = 1;
                    this.detailShown = true;
                    this.game.showMessage = true;
                    this.game.message = "您目前人气不够，请先努力提升人气吧";
                    this.game.setTexts("", "返回");
                }
            }
        }
        // Returns 1 when no hire happened this frame.
        return 1;
    }

    /**
     * The background is always drawn; the panels, portrait and menu are drawn only while no
     * message is shown.
     */
    private void drawScreen() {
        this.game.bufferGraphics.drawImage(this.backgroundImage, 0, 0, 0);
        if (!this.detailShown) {
            this.game.drawPanel(this.game.bufferGraphics, this.game.frameImage2, 0, 0, GameData.screenWidth, this.topBarHeight, 16777215);
            this.game.drawPanel(this.game.bufferGraphics, this.game.frameImage2, 0, GameData.screenHeight - this.game.bannerHeight, GameData.screenWidth, this.game.bannerHeight, 16777215);
            this.game.bufferGraphics.drawImage(this.peopleImage, 0, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            // The eye and mouth offsets are taken from the portrait's top edge (screenHeight minus
            // portrait height), so they follow the bottom-anchored portrait.
            DrawUtil.drawRegion(this.game.bufferGraphics, this.eyeImage, 0, 0, 12, GameData.screenHeight - this.peopleImage.getHeight() + 12, 11, 5);
            DrawUtil.drawRegion(this.game.bufferGraphics, this.mouthImage, 0, 0, 15, GameData.screenHeight - this.peopleImage.getHeight() + 20, 6, 3);
            if (this.showCost) {
                // Vertically centres a line in the top half of the soft-key bar. With bar 40,
                // margin 4 and font 12: (20-4-12)/2+4 = 6, and feeY = 6+20-4 = 22.
                final int popularityY = (this.game.bannerHeight / 2 - GameData.panelMargins[0] - GameData.fontHeight) / 2 + GameData.panelMargins[0];
                final int feeY = (this.game.bannerHeight / 2 - GameData.panelMargins[0] - GameData.fontHeight) / 2 + GameData.panelMargins[0] + this.game.bannerHeight / 2 - GameData.panelMargins[0];
                this.game.bufferGraphics.setColor(0);
                this.game.bufferGraphics.drawString("请选择搭档", GameData.screenWidth >> 1, GameData.panelBorders[0], Graphics.TOP | Graphics.HCENTER);
                // Centres the text in the space right of the portrait, less the right border.
                this.game.bufferGraphics.drawString("需人气：" + GameData.hireRequirements[this.selectedIndex][0], this.peopleImage.getWidth() + (GameData.screenWidth - this.peopleImage.getWidth() - GameData.panelBorders[3]) / 2, GameData.screenHeight - this.game.bannerHeight + popularityY, Graphics.TOP | Graphics.HCENTER);
                this.game.bufferGraphics.drawString("需酬金：" + GameData.hireRequirements[this.selectedIndex][1], this.peopleImage.getWidth() + (GameData.screenWidth - this.peopleImage.getWidth() - GameData.panelBorders[3]) / 2, GameData.screenHeight - this.game.bannerHeight + feeY, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = 0; i < 3; ++i) {
                // Options sit 40 px apart from x=8, bottom-left anchored at y=69. The pointer
                // below uses the same 40 px step.
                this.game.bufferGraphics.drawImage(this.optionImages[i], 8 + 40 * i, 69, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The pointer sits 12 px right of its option's left edge: option 2 is at x = 88, and
            // its pointer is at 100.
            this.game.bufferGraphics.drawImage(this.pointerImage, 20 + this.selectedIndex * 40, 63, 0);
        }
    }

    /**
     * Returns handleInput's result once the transition has finished, and 1 before that.
     */
    public final byte update() {
        this.drawScreen();
        // The screen is drawn every frame, but input is read only once transition reaches 0.
        if (this.game.transition == 0) {
            // Both flags are set again on every frame with transition 0, so menuActive turns back
            // on in the frame after a hire clears it.
            this.showCost = true;
            this.menuActive = true;
            return this.handleInput();
        }
        return 1;
    }
}
