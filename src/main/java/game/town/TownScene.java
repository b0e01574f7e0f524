/*
 * Runs the town map scene. Each tick first calls render, which draws the map, the houses, the
 * cursor point, the animated status panels, a portrait with a typewriter text box and any open
 * dialog. Once the sixteen-frame intro has played, tick then calls handleInput, and its byte
 * result goes back to tick's caller. Input and drawing share the scene's fields and the engine's
 * flags, so a state set in handleInput (choosing an action, promoting, a pending payment prompt,
 * the menu) decides what render draws on the next frame. Promotions run as a chain of states:
 * choose, pay 100, a 64-tick animation with a random outcome, then a confirm that spends one of
 * the house's counts.
 */
package game.town;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one town visit. The engine it is given supplies the graphics buffer, key polling, assets
 * and messages, and the scene writes currentHouse, showMessage, menuOpen and arrowIndex back to
 * it.
 */
public final class TownScene {
    GameCanvas engine;

    /**
     * Column indices into the eye strip, each column 11 px wide; render steps through them one per
     * frame while blinking is set.
     */
    int[] blinkFrames = {0,0,0,1,1,2,2,3,3,0};
    int blinkFrame;
    /**
     * promoting, promotionPaid and promotionDone form the promotion state: promoting with neither
     * flag shows the event intro, paid runs the animation, and done shows the result until it is
     * confirmed.
     */
    boolean promoting;
    boolean promotionPaid;
    boolean promotionDone;
    /**
     * Counts animation ticks of a paid promotion from 0 to 64; flipFrame toggles the sprite mirror
     * every 16 ticks.
     */
    int animTick;
    boolean flipFrame;
    /**
     * True while the sound dialog is open over the menu; menu keys then only toggle soundOn or
     * close it.
     */
    boolean soundMenuOpen;
    int[] promotionFrames;
    /**
     * Random event row from 0 to 3, chosen when a promotion starts; it indexes weatherEvents,
     * attentionGains and the success threshold.
     */
    int weatherIndex;
    /**
     * 0 until a promotion has ended, then 1 for success or 2 for failure; it is used as the column
     * of weatherEvents for the result text.
     */
    int resultKind;

    /**
     * Which of the two choices has the arrow: 0 for the left one, 1 for the right one.
     */
    int selectedAction;
    /**
     * True while the point slides in from the right; handleInput ignores map keys until render
     * clears it.
     */
    boolean pointEntering;
    /**
     * Set at phase 16 and never cleared in this class; from then on the text box is drawn every
     * frame.
     */
    boolean dialogShown;
    /**
     * Which payment prompt the engine message stands for: 1 for rent, 2 for the promotion fee, 0
     * for a plain message that only closes.
     */
    int pendingAction;

    /**
     * Height of the top status panel. It is also the smallest pointY allowed and the top of the
     * area in which dialogs are centred.
     */
    int topBound;
    /**
     * Set once the opening script reaches a node of type 1; only then is the point drawn and
     * moved.
     */
    boolean active;

    /**
     * Wrapped lines of the current text, as Strings, built by prepareText.
     */
    Vector textLines;
    String text;
    /**
     * Typewriter cursor: lineStart is the first textLines index on the current two-line page,
     * textPos is the line within that page (0 or 1), and charIndex counts the characters shown on
     * that line.
     */
    byte charIndex;
    byte textPos;
    byte lineStart;
    /**
     * Set when a page has finished typing; the next handleInput call turns the page or runs the
     * script step.
     */
    boolean textDone;

    /**
     * Set when a page finishes typing; render then plays blinkFrames once and clears it.
     */
    boolean blinking;
    /**
     * String id handed to engine.loadString, taken from column 1 of the current script row.
     */
    int textId;
    /**
     * Intro counter from 0 to 16, raised once per tick. render times the panel, banner and
     * portrait slides from it, and input starts only at 16.
     */
    int phase;

    /**
     * Current row of ScriptData.table: column 0 is the node type, column 1 the text id, and column
     * 2 the next row for type 0.
     */
    int nodeIndex;
    Image mapImage;
    Image pointImage;
    Image peopleImage;
    Image eyeImage;
    Image mouthImage;
    Image[] houseImages;
    Sprite[] publicSprites;

    /**
     * Top-left corner of the point on screen; findHouseAt tests this corner, not the centre,
     * against each house rectangle.
     */
    int pointX;
    int pointY;
    /**
     * Pixels the point moves per poll in each direction.
     */
    int stepX;
    int stepY;
    int pointWidth;
    int pointHeight;

    /**
     * Builds the scene: loads every image, caches the point size and resets all state, leaving
     * dialogShown, active and phase off so tick starts with the intro.
     */
    public TownScene(GameCanvas engine) {
        houseImages = new Image[5];
        publicSprites = new Sprite[3];
        selectedAction = 0;
        dialogShown = false;
        // The top panel is one text row tall plus the two panel margins.
        topBound = GameData.fontHeight + GameData.panelMargins[0] + GameData.panelMargins[1];
        this.engine = engine;
        // The point starts at screenWidth, past the right edge, and the entering slide
        // brings it onto the map.
        pointX = GameData.screenWidth;
        pointY = 50;
        stepX = 2;
        stepY = 2;
        // A failed load is logged and the rest of the block is skipped, leaving the later images
        // null.
        try {
            int i = 0;
            mapImage = Image.createImage("/res/map/Map.png");
            pointImage = Image.createImage("/res/map/point.png");
            peopleImage = Image.createImage("/res/people/people.png");
            eyeImage = Image.createImage("/res/people/eye.png");
            mouthImage = Image.createImage("/res/people/mouth.png");
            Image.createImage("/res/jian01.png");
            int j = 0;
            // Loads house0 to house4 into the five houseImages slots; render draws one per
            // houseStats row.
            while (j < houseImages.length) {
                String path = "/res/map/house" + j + ".png";
                houseImages[j] = Image.createImage(path);
                j++;
            }
            // Each public image becomes its own Sprite, so the promotion animation can set a
            // transform and a position on it every frame.
            while (i < publicSprites.length) {
                String npath = "/res/map/publiciz_" + i + ".png";
                publicSprites[i] = new Sprite(Image.createImage(npath));
                i++;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            ex.printStackTrace();
        }
        // Cached for the edge checks in handleInput.
        pointWidth = pointImage.getWidth();
        pointHeight = pointImage.getHeight();
        // The text data is loaded here, before any prepareText call reads strings with loadString.
        this.engine.loadData("text");
        text = "";
        pointEntering = false;
        active = false;
        phase = 0;
        this.blinkFrame = 0;
        this.blinking = false;
        this.choosingAction = false;
        this.promoting = false;
        this.promotionPaid = false;
        this.promotionDone = false;
        this.animTick = 0;
        this.flipFrame = false;
        this.soundMenuOpen = false;
        // Eight steps of the promotion animation, each an index into publicSprites.
        this.promotionFrames = new int[]{0, 1, 2, 1, 0, 1, 2, 1};
        this.weatherIndex = 0;
        this.resultKind = 0;
    }

    /**
     * Loads the string for textId, wraps it to fit to the right of the portrait, and rewinds the
     * typewriter to the first character of the first page.
     */
    private void prepareText() {
        text = engine.loadString(textId);
        text = DrawUtil.replace(text, ",", "\uFF0C");
        // The width leaves room for the portrait on the left, where drawTypewriter starts each
        // line at peopleImage's width, and for the right border.
        textLines = DrawUtil.wrapText(text, GameData.font,
            GameData.screenWidth - peopleImage.getWidth() - GameData.panelBorders[3],
            " ,:");
        charIndex = 0;
        textPos = 0;
        lineStart = 0;
        textDone = false;
    }

    /**
     * Drops every image and sprite and asks for a collection; render dereferences these, so the
     * scene must not be ticked afterwards.
     */
    public final void releaseImages() {
        mapImage = null;
        pointImage = null;
        peopleImage = null;
        eyeImage = null;
        mouthImage = null;
        int i = 0;
        while (i < houseImages.length) {
            houseImages[i] = null;
            i++;
        }
        i = 0;
        while (i < publicSprites.length) {
            publicSprites[i] = null;
            i++;
        }
        System.gc();
    }

    /**
     * True while the two-choice dialog for the selected house is open; it also blocks the menu
     * toggle.
     */
    boolean choosingAction;

    /**
     * Reads keys for whichever state is on top, in this priority: an open message, then map play,
     * then the menu, then the opening dialogue. Returns 1 to stay, 6 after rent is paid, or 2 when
     * the menu's second entry or a type 2 script node is reached.
     */
    private byte handleInput() {
        // A shown message takes every key, so nothing behind it reacts until it closes.
        if (engine.showMessage) {
            if (pendingAction == 1) {
                // Confirm on the rent prompt: enough money pays rentFees for this house and
                // returns 6 at once, skipping the menu check at the end. Too little plays sound 0
                // and just closes the prompt; with a fee of 200 and money of 150, nothing is paid.
                if (engine.pollKey(131072, true)
                    || engine.pollKey(4096, true)
                    || engine.pollKey(32, true)) {
                    if (engine.assets.money >= GameData.rentFees[engine.currentHouse]) {
                        engine.assets.money -= GameData.rentFees[engine.currentHouse];
                        pendingAction = 0;
                        engine.showMessage = false;
                        engine.setTexts("", "");
                        return 6;
                    }
                    engine.sound.play(0);
                    pendingAction = 0;
                    engine.showMessage = false;
                    engine.setTexts("", "");
                } else {
                    // The cancel code closes the rent prompt without paying.
                    if (engine.pollKey(262144, true)) {
                        engine.sound.play(0);
                        pendingAction = 0;
                        engine.showMessage = false;
                        engine.setTexts("", "");
                    }
                }
            } else {
                if (pendingAction == 2) {
                    if (engine.pollKey(131072, true)
                        || engine.pollKey(4096, true)
                        || engine.pollKey(32, true)) {
                        // Each promotion costs a fixed 100. On a shortfall promotionPaid stays
                        // false, so the next confirm asks again.
                        if (engine.assets.money >= 100) {
                            engine.assets.money -= 100;
                            promotionPaid = true;
                        } else {
                            engine.sound.play(0);
                        }
                        engine.showMessage = false;
                        engine.setTexts("", "");
                        pendingAction = 0;
                    } else {
                        // Cancelling the fee prompt clears promotionPaid, so render keeps showing
                        // the event intro.
                        if (engine.pollKey(262144, true)) {
                            pendingAction = 0;
                            promotionPaid = false;
                            engine.sound.play(0);
                            engine.showMessage = false;
                            engine.setTexts("", "");
                        }
                    }
                } else {
                    // Any other message closes only on the cancel code.
                    if (engine.pollKey(262144, true)) {
                        engine.showMessage = false;
                        engine.setTexts("", "");
                    }
                }
            }
        } else {
            // Map play needs the menu shut, the opening dialogue finished and the point's entry
            // slide over.
            if (!engine.menuOpen && active && !pointEntering) {
                if (choosingAction) {
                    if (engine.pollKey(131072, true)
                        || engine.pollKey(4096, true)
                        || engine.pollKey(32, true)) {
                        // Choice 0 starts a promotion. The fee is asked for only when the player
                        // confirms the intro that render then shows.
                        if (selectedAction == 0) {
                            choosingAction = false;
                            promoting = true;
                            promotionPaid = false;
                            // A random event index from 0 to 3 picks the weatherEvents row and the
                            // success chance rolled when the promotion ends.
                            weatherIndex =
                                Math.abs(engine.random.nextInt() % 4);
                            engine.setTexts("\u7EE7\u7EED\u5BA3\u4F20", "\u53BB\u8868\u6F14");
                        }
                        // Choice 1 asks for the house's rent; paying it makes handleInput return
                        // 6.
                        if (selectedAction == 1) {
                            choosingAction = false;
                            engine.showMessage = true;
                            engine.message =
                                "\u8FDB\u5165\u6B64\u573A\u5730\u9700\u8981\u652F\u4ED8\u79DF\u501F\u8D39 "
                                    + GameData.rentFees[engine.currentHouse]
                                    + " \u5143";
                            engine.setTexts("\u8FDB\u5165", "\u5145\u503C");
                            pendingAction = 1;
                        }
                    } else {
                        if (engine.pollKey(2048, true)
                            || engine.pollKey(16, true)
                            || engine.pollKey(8192, true)
                            || engine.pollKey(64, true)) {
                            // The left and right codes both flip between the two choices, since
                            // there are only two.
                            selectedAction = (selectedAction + 1) % 2;
                        } else {
                            if (engine.pollKey(262144, true)) {
                                choosingAction = false;
                                engine.setTexts("", "");
                            }
                        }
                    }
                } else {
                    if (promoting) {
                        // While the animation runs, promotionPaid is true and promotionDone is
                        // false, so confirm matches neither branch below and is ignored.
                        if (engine.pollKey(131072, true)
                            || engine.pollKey(4096, true)
                            || engine.pollKey(32, true)) {
                            // Confirming a finished promotion uses up one count for this house
                            // and advances the week by one.
                            if (promotionDone) {
                                promoting = false;
                                promotionDone = false;
                                engine.assets.houseProgress[engine.currentHouse][0]--;
                                engine.assets.week++;
                            } else {
                                // Confirming the intro raises the fee prompt; paying it in the
                                // message branch sets promotionPaid and starts the animation.
                                if (!promotionPaid && !promotionDone) {
                                    engine.showMessage = true;
                                    engine.message = "\u6BCF\u6B21\u5BA3\u4F20\u9700\u82B1\u8D39\u6750\u6599\u8D39 100 \u5143!";
                                    engine.setTexts("\u7EE7\u7EED", "\u5145\u503C");
                                    pendingAction = 2;
                                }
                            }
                        } else {
                            // Cancel works only before paying; it drops the promotion and offers
                            // the rent prompt instead.
                            if (engine.pollKey(262144, true)
                                && !promotionPaid
                                && !promotionDone) {
                                promoting = false;
                                engine.showMessage = true;
                                engine.message =
                                    "\u8FDB\u5165\u6B64\u573A\u5730\u9700\u8981\u652F\u4ED8\u79DF\u501F\u8D39 "
                                        + GameData.rentFees[engine.currentHouse]
                                        + " \u5143";
                                engine.setTexts("\u8FDB\u5165", "\u5145\u503C");
                                pendingAction = 1;
                            }
                        }
                    } else {
                        // Directions are checked in an else chain, so only one direction moves per
                        // call, and confirm is read only when no direction key is held. Movement
                        // polls pass false, while every other check passes true. Each move is
                        // refused if the step would reach the screen edge.
                        if (engine.pollKey(2048, false)
                            || engine.pollKey(16, false)) {
                            if (pointX - stepX > 0) {
                                pointX -= stepX;
                            }
                        } else {
                            if (engine.pollKey(8192, false)
                                || engine.pollKey(64, false)) {
                                // The right-edge test adds pointWidth so the whole image stays on
                                // screen. With screenWidth 240, pointWidth 16 and stepX 2, a point
                                // at 220 moves to 222 and then stops, because 222 + 2 + 16 is not
                                // below 240.
                                if (pointX + stepX + pointWidth < GameData.screenWidth) {
                                    pointX += stepX;
                                }
                            } else {
                                if (engine.pollKey(1024, false)
                                    || engine.pollKey(4, false)) {
                                    if (pointY - stepY > topBound) {
                                        pointY -= stepY;
                                    }
                                } else {
                                    if (engine.pollKey(16384, false)
                                        || engine.pollKey(256, false)) {
                                        // The bottom limit is the banner's top plus 15, so the
                                        // point's lower edge may overlap the banner by under 15
                                        // px.
                                        if (pointY + stepY + pointHeight < GameData.screenHeight
                                            - engine.bannerHeight + 15) {
                                            pointY += stepY;
                                        }
                                    } else {
                                        if (engine.pollKey(131072, true)
                                            || engine.pollKey(4096, true)
                                            || engine.pollKey(32, true)) {
                                            // Confirm on the map uses engine.currentHouse, which
                                            // findHouseAt set during this frame's render; -1 means
                                            // the point is over no house. The && order checks for
                                            // -1 before indexing houseStats.
                                            if (engine.currentHouse != -1
                                                && engine.assets.popularity >= GameData.houseStats[engine.currentHouse][4]) {
                                                // With enough popularity, a house other than 0 that
                                                // still has promotion counts opens the choice
                                                // dialog; house 0, or a house with no counts left,
                                                // asks for rent instead. Example: popularity 30,
                                                // houseStats[2][4] of 20 and houseProgress[2][0] of
                                                // 3 open the choice; with houseProgress[2][0] at 0
                                                // the rent prompt appears.
                                                if (engine.currentHouse != 0
                                                    && engine.assets.houseProgress[engine.currentHouse][0] != 0) {
                                                    if (engine.currentHouse > 0
                                                        && engine.assets.houseProgress[engine.currentHouse][0] > 0) {
                                                        choosingAction = true;
                                                        engine.setTexts("", "\u79BB\u5F00");
                                                    }
                                                } else {
                                                    engine.showMessage = true;
                                                    engine.message =
                                                        "\u8FDB\u5165\u6B64\u573A\u5730\u9700\u8981\u652F\u4ED8\u79DF\u501F\u8D39 "
                                                            + GameData.rentFees[engine.currentHouse]
                                                            + " \u5143!";
                                                    engine.setTexts("\u8FDB\u5165", "\u5145\u503C");
                                                    pendingAction = 1;
                                                }
                                            } else {
                                                // Too little popularity only shows a message with
                                                // pendingAction left at 0, so only cancel closes it.
                                                if (engine.currentHouse != -1
                                                    && engine.assets.popularity < GameData.houseStats[engine.currentHouse][4]) {
                                                    engine.showMessage = true;
                                                    engine.message = "\u60A8\u76EE\u524D\u7684\u4EBA\u6C14\u503C\u8FD8\u4E0D\u591F\uFF0C\u8BF7\u5148\u63D0\u9AD8\u4EBA\u6C14\u503C\u5427!";
                                                    engine.setTexts("", "\u79BB\u5F00");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Menu keys: inside the sound dialog, left or right toggles soundOn and confirm or
                // cancel closes it; otherwise up and down move arrowIndex with wraparound.
                if (engine.menuOpen) {
                    if (soundMenuOpen) {
                        if (engine.pollKey(262144, true)
                            || engine.pollKey(131072, true)
                            || engine.pollKey(4096, true)
                            || engine.pollKey(32, true)) {
                            soundMenuOpen = false;
                        } else {
                            if (engine.pollKey(2048, true)
                                || engine.pollKey(16, true)
                                || engine.pollKey(8192, true)
                                || engine.pollKey(64, true)) {
                                engine.assets.soundOn = !engine.assets.soundOn;
                            }
                        }
                    } else {
                        if (engine.pollKey(1024, true)
                            || engine.pollKey(4, true)) {
                            // Adding length - 1 steps back by one without a negative remainder;
                            // with 4 labels, index 0 becomes 3.
                            engine.arrowIndex = (engine.arrowIndex + (GameData.choiceLabels.length - 1))
                                % GameData.choiceLabels.length;
                        } else {
                            if (engine.pollKey(16384, true)
                                || engine.pollKey(256, true)) {
                                engine.arrowIndex = (engine.arrowIndex + 1)
                                    % GameData.choiceLabels.length;
                            } else {
                                if (engine.pollKey(131072, true)
                                    || engine.pollKey(4096, true)
                                    || engine.pollKey(32, true)) {
                                    // Entry 0 closes the menu, entry 1 closes it and returns 2,
                                    // and any other entry opens the sound dialog.
                                    switch (engine.arrowIndex) {
                                        default:
                                            soundMenuOpen = true;
                                            break;
                                        case 0:
                                            engine.menuOpen = false;
                                            break;
                                        case 1:
                                            engine.menuOpen = false;
                                            return 2;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Opening dialogue: a finished page is handled on the first handleInput call
                    // after textDone is set, and no key is polled for it.
                    if (dialogShown) {
                        if (textDone) {
                            textDone = false;
                            // If more lines follow the ones shown, the page moves down by two
                            // lines. Example with 5 lines: pages start at 0, 2 and 4; on the last
                            // page textPos 0 equals 5 - 1 - 4, so the script step runs.
                            if (lineStart + textPos + 1 < textLines.size()) {
                                lineStart = (byte) (lineStart + 2);
                                textPos = 0;
                                charIndex = 0;
                            } else {
                                if (textPos == textLines.size() - 1 - lineStart) {
                                    // Type 0 follows column 2 to the next row and types its text,
                                    // type 1 ends the dialogue and starts map play with the point
                                    // sliding in, and type 2 leaves with 2.
                                    if (ScriptData.table[nodeIndex][0] == 0) {
                                        nodeIndex = ScriptData.table[nodeIndex][2];
                                        textId = ScriptData.table[nodeIndex][1];
                                        prepareText();
                                    } else {
                                        if (ScriptData.table[nodeIndex][0] == 1) {
                                            pointEntering = true;
                                            active = true;
                                            engine.assets.hasEvent = false;
                                            engine.assets.startEvent();
                                        } else {
                                            if (ScriptData.table[nodeIndex][0] == 2) {
                                                return 2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Menu toggling is skipped while promoting or choosing, since those states read the same
        // code as their own cancel.
        if (engine.pollKey(262144, true) && !promoting && !choosingAction) {
            engine.menuOpen = !engine.menuOpen;
        }
        return 1;
    }

    /**
     * Draws one frame into engine.bufferGraphics from back to front: map, houses, point, top
     * panel, bottom banner, portrait, face, text box, then whichever dialog is open and the menu.
     * It also advances the point's entry slide, the blink and the promotion animation, so it has
     * to run once per tick.
     */
    private void render() {
        engine.bufferGraphics.drawImage(mapImage, 0, 0, 0);
        int i = 0;
        // Rows of houseStats hold x, y, width, height and required popularity. There must be
        // no more rows than houseImages entries.
        while (i < GameData.houseStats.length) {
            engine.bufferGraphics.drawImage(houseImages[i],
                GameData.houseStats[i][0],
                GameData.houseStats[i][1],
                0);
            i = i + 1;
        }
        if (active) {
            if (pointEntering) {
                engine.bufferGraphics.drawImage(pointImage, pointX, pointY, 0);
                // The point slides left 16 px per frame and stops once pointX is 96 or less.
                // Because this runs in render, the speed follows the frame rate. Input stays
                // blocked until pointEntering clears.
                if (pointX - 16 > 80) {
                    pointX -= 16;
                } else {
                    pointEntering = false;
                }
            } else {
                engine.bufferGraphics.drawImage(pointImage, pointX, pointY, 0);
            }
        }
        // frameH is topBound / 7 rounded up, so the top panel slides down from -topBound into
        // place within seven phases. With topBound 20, frameH is 3 and the offset goes 20, 17,
        // ..., 2, then 0 from phase 7.
        int frameH = topBound % 7 == 0 ? topBound / 7 : topBound / 7 + 1;
        int topOffset = phase < 7 ? topBound - phase * frameH : 0;

        engine.drawPanel(engine.bufferGraphics, engine.frameImage2,
            0, -topOffset, GameData.screenWidth, topBound, 0xFFFFFF);
        engine.bufferGraphics.setColor(0x000000);
        engine.bufferGraphics.drawString("\u7B2C" + engine.assets.week + "\u5468",
            GameData.panelBorders[2],
            -topOffset + GameData.panelBorders[0],
            0);
        engine.bufferGraphics.setColor(0xC29452);
        // A 2 px separator placed 4 px after the week label and inset 4 px at top and bottom; the
        // popularity label starts 2 px after it.
        engine.bufferGraphics.fillRect(
            GameData.panelBorders[2]
                + GameData.font.stringWidth("\u7B2C" + engine.assets.week + "\u5468") + 4,
            -topOffset + 4, 2, topBound - 8);
        engine.bufferGraphics.setColor(0x000000);
        engine.bufferGraphics.drawString("\u4EBA\u6C14\u503C\uFF1A",
            GameData.panelBorders[2]
                + GameData.font.stringWidth("\u7B2C" + engine.assets.week + "\u5468") + 6,
            -topOffset + GameData.panelBorders[0],
            0);
        engine.bufferGraphics.setColor(0xFF0000);
        // The popularity value is right-aligned to the panel's right border.
        engine.bufferGraphics.drawString(engine.assets.popularity + "",
            GameData.screenWidth - GameData.panelBorders[2],
            -topOffset + GameData.panelBorders[0],
            Graphics.RIGHT | Graphics.TOP);
        // The bottom banner grows in both directions in elevenths over phases 6 to 15, and phase
        // 16 snaps it to full size; with bannerHeight 33, phase 10 gives a height of 15. It is
        // drawn only after phase 5, while its size is still 0 at that phase.
        int barHeight = phase >= 5 && phase < 16 ? (phase - 5) * (engine.bannerHeight / 11) : (phase < 5 ? 0 : engine.bannerHeight);
        int barWidth = phase >= 5 && phase < 16 ? (phase - 5) * (GameData.screenWidth / 11) : (phase < 5 ? 0 : GameData.screenWidth);
        if (phase > 5) {
            engine.drawPanel(engine.bufferGraphics, engine.frameImage2,
                0, GameData.screenHeight - engine.bannerHeight,
                barWidth, barHeight, 0xFFFFFF);
        }
        // Money is anchored by its bottom edge at the banner's top, so it sits just above the
        // banner.
        if (phase >= 16) {
            engine.bufferGraphics.setColor(0xFF0000);
            engine.bufferGraphics.drawString("\u91D1\uFF1A" + engine.assets.money, 0,
                GameData.screenHeight - engine.bannerHeight,
                Graphics.BOTTOM | Graphics.LEFT);
        }
        // The portrait slides in from the left by a tenth of its width per phase, rounded up; with
        // a width of 50, slideX runs -45, -40, ..., 0 by phase 9.
        int peopleFrameW = peopleImage.getWidth() % 10 == 0 ? peopleImage.getWidth() / 10 : peopleImage.getWidth() / 10 + 1;
        int slideX = phase < 10 ? (phase - 9) * peopleFrameW : 0;
        engine.bufferGraphics.drawImage(peopleImage, slideX, GameData.screenHeight,
            Graphics.BOTTOM | Graphics.LEFT);

        // The face animates only while the opening dialogue is shown and map play has not begun;
        // otherwise column 0 of the eyes and mouth is drawn.
        if (dialogShown && !active) {
            if (!blinking) {
                // Eyes are 11 by 5 px, drawn at 12, 12 from the portrait's top-left corner; column
                // 0 is drawn whenever no blink is playing.
                DrawUtil.drawRegion(engine.bufferGraphics, eyeImage,
                    0, 0, slideX + 12,
                    GameData.screenHeight - peopleImage.getHeight() + 12, 11, 5);
            } else {
                DrawUtil.drawRegion(engine.bufferGraphics, eyeImage,
                    blinkFrames[blinkFrame] * 11, 0, slideX + 12,
                    GameData.screenHeight - peopleImage.getHeight() + 12, 11, 5);
                // blinkFrame advances once per frame. On reaching the last index it is reset to 0
                // and blinking clears in the same frame, which ends the blink.
                if (blinkFrame < blinkFrames.length - 1) {
                    blinkFrame++;
                }
                if (blinkFrame == blinkFrames.length - 1) {
                    blinkFrame = 0;
                    blinking = false;
                }
            }
            // frameCounter % 12 / 3 picks one of four 6 px mouth columns, each held for three
            // frames; a frameCounter of 7 gives column x 12.
            DrawUtil.drawRegion(engine.bufferGraphics, mouthImage,
                6 * ((int) (engine.frameCounter % 12) / 3), 0, slideX + 15,
                GameData.screenHeight - peopleImage.getHeight() + 20, 6, 3);
        } else {
            if (!dialogShown || active) {
                DrawUtil.drawRegion(engine.bufferGraphics, eyeImage,
                    0, 0, slideX + 12,
                    GameData.screenHeight - peopleImage.getHeight() + 12, 11, 5);
                DrawUtil.drawRegion(engine.bufferGraphics, mouthImage,
                    0, 0, slideX + 15,
                    GameData.screenHeight - peopleImage.getHeight() + 20, 6, 3);
            }
        }

        // The text box is drawn whenever the dialogue has been shown, including during map play,
        // where drawTypewriter also updates currentHouse.
        if (dialogShown) {
            drawTypewriter();
        }

        if (choosingAction) {
            // The width is measured from a fixed sample of the first line with the digit 3, not
            // from the live count. The three rows are the count line, a second line and the two
            // choices.
            int dialogW = GameData.font.stringWidth("\u53EF\u4EE5\u505A 3 \u6B21\u5BA3\u4F20")
                + GameData.panelBorders[2] + GameData.panelBorders[3];
            int dialogH = GameData.fontHeight * 3 + GameData.panelBorders[0] + GameData.panelBorders[1];

            // The dialog is centred horizontally and in the space between the top panel and the
            // banner; each row below reuses that y.
            engine.drawPanel(engine.bufferGraphics, engine.frameImage2,
                (GameData.screenWidth - dialogW) / 2,
                topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2,
                dialogW, dialogH, 16777215);

            engine.bufferGraphics.setColor(0x000000);
            engine.bufferGraphics.drawString("\u53EF\u4EE5\u505A "
                    + engine.assets.houseProgress[engine.currentHouse][0] + " \u6B21\u5BA3\u4F20",
                GameData.screenWidth >> 1,
                topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                    + GameData.panelBorders[0],
                Graphics.TOP | Graphics.HCENTER);
            engine.bufferGraphics.drawString("\u51C6\u5907\u505A\u4EC0\u4E48\uFF1F", GameData.screenWidth >> 1,
                topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                    + GameData.panelBorders[0] + GameData.fontHeight,
                Graphics.TOP | Graphics.HCENTER);
            engine.bufferGraphics.drawString("\u5BA3\u4F20",
                (GameData.screenWidth - dialogW) / 2 + GameData.panelBorders[2] + 6,
                topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                    + GameData.panelBorders[0] + GameData.fontHeight * 2,
                Graphics.TOP | Graphics.LEFT);
            engine.bufferGraphics.drawString("\u8868\u6F14",
                (GameData.screenWidth - dialogW) / 2
                    + dialogW - GameData.panelBorders[2] - 6
                    - GameData.font.stringWidth("\u8868\u6F14"),
                topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                    + GameData.panelBorders[0] + GameData.fontHeight * 2,
                Graphics.TOP | Graphics.LEFT);

            // The arrow is anchored by its right edge 2 px left of the chosen option and centred
            // vertically in the option row.
            if (selectedAction == 0) {
                engine.bufferGraphics.drawImage(engine.arrowImage,
                    (GameData.screenWidth - dialogW) / 2 + GameData.panelBorders[2] + 6 - 2,
                    topBound
                        + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                        + GameData.panelBorders[0]
                        + GameData.fontHeight * 2
                        + (GameData.fontHeight - engine.arrowImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.RIGHT);
            } else {
                engine.bufferGraphics.drawImage(engine.arrowImage,
                    (GameData.screenWidth - dialogW) / 2 + dialogW - GameData.panelBorders[2] - 6 - 2 - GameData.font.stringWidth("\u8868\u6F14"),
                    topBound
                        + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                        + GameData.panelBorders[0]
                        + GameData.fontHeight * 2
                        + (GameData.fontHeight - engine.arrowImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Fee paid: draw the animation panel, 54 px tall inside its borders and as wide as the
        // first sprite.
        if (promoting) {
            if (promotionPaid) {
                int dialogH = 54 + GameData.panelBorders[0] + GameData.panelBorders[1];
                int dialogW = publicSprites[0].getWidth() + GameData.panelBorders[2] + GameData.panelBorders[3];

                engine.drawPanel(engine.bufferGraphics, engine.frameImage2,
                    (GameData.screenWidth - dialogW) / 2,
                    topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2,
                    dialogW, dialogH, GameData.highlightColors[0]);

                if (!flipFrame) {
                    // animTick % 16 / 2 picks one of the eight promotionFrames entries and holds
                    // each for two ticks. Those entries must stay below publicSprites.length, which
                    // is 3. The mirror flag toggles every 16 ticks.
                    publicSprites[promotionFrames[animTick % 16 / 2]].setTransform(Sprite.TRANS_NONE);
                    publicSprites[promotionFrames[animTick % 16 / 2]].setPosition(
                        (GameData.screenWidth - publicSprites[promotionFrames[animTick % 16 / 2]].getWidth()) / 2,
                        topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                            + GameData.panelBorders[0]);
                } else {
                    publicSprites[promotionFrames[animTick % 16 / 2]].setTransform(Sprite.TRANS_MIRROR);
                    publicSprites[promotionFrames[animTick % 16 / 2]].setPosition(
                        (GameData.screenWidth - publicSprites[promotionFrames[animTick % 16 / 2]].getWidth()) / 2,
                        topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                            + GameData.panelBorders[0]);
                }
                // The sprite index is read before animTick increments, so tick 0 draws
                // promotionFrames[0].
                publicSprites[promotionFrames[animTick % 16 / 2]].paint(engine.bufferGraphics);
                if (animTick < 64) {
                    animTick++;
                    int weatherRoll;
                    // After 64 ticks the promotion ends and the outcome is rolled once. Math.abs of
                    // a remainder by 100 always lies in 0..99. Success (resultKind 1) needs a roll
                    // below 90, 50, 70 or 40 for weatherIndex 0 to 3. Only success adds that
                    // event's attention gain to houseProgress[...][1].
                    if (animTick == 64) {
                        promotionDone = true;
                        // Example: weatherIndex 2 with a roll of 65 succeeds because 65 is below
                        // 70; a roll of 70 fails and sets resultKind 2.
                        if (weatherIndex == 0) {
                            weatherRoll = Math.abs(engine.random.nextInt() % 100);
                            if (weatherRoll < 90) {
                                resultKind = 1;
                                engine.assets.houseProgress[engine.currentHouse][1] +=
                                    GameData.attentionGains[weatherIndex];
                            } else {
                                resultKind = 2;
                            }
                        }
                        if (weatherIndex == 1) {
                            weatherRoll = Math.abs(engine.random.nextInt() % 100);
                            if (weatherRoll < 50) {
                                resultKind = 1;
                                engine.assets.houseProgress[engine.currentHouse][1] +=
                                    GameData.attentionGains[weatherIndex];
                            } else {
                                resultKind = 2;
                            }
                        }
                        if (weatherIndex == 2) {
                            weatherRoll = Math.abs(engine.random.nextInt() % 100);
                            if (weatherRoll < 70) {
                                resultKind = 1;
                                engine.assets.houseProgress[engine.currentHouse][1] +=
                                    GameData.attentionGains[weatherIndex];
                            } else {
                                resultKind = 2;
                            }
                        }
                        if (weatherIndex == 3) {
                            weatherRoll = Math.abs(engine.random.nextInt() % 100);
                            if (weatherRoll < 40) {
                                resultKind = 1;
                                engine.assets.houseProgress[engine.currentHouse][1] +=
                                    GameData.attentionGains[weatherIndex];
                            } else {
                                resultKind = 2;
                            }
                        }
                        // Clearing promotionPaid switches the panel back to the text branch, which
                        // now shows the result because promotionDone is set.
                        promotionPaid = false;
                        // Resetting to 0 makes the animTick % 16 check below flip flipFrame once
                        // more as the promotion ends.
                        animTick = 0;
                    }
                    // With the reset above, flipFrame toggles at ticks 16, 32 and 48 and once more
                    // at the end, four times in all, so every promotion ends with the mirror
                    // setting it started with.
                    if (animTick % 16 == 0) {
                        flipFrame = !flipFrame;
                    }
                }
            } else {
                // Before the promotion it displays the event intro with %name% filled in.
                // Afterwards it shows the resultKind entry with %NN% set to this house's running
                // total.
                if (pendingAction != 2) {
                    String msg = null;
                    if (!promotionDone) {
                        msg = DrawUtil.replace(
                            GameData.weatherEvents[weatherIndex][0],
                            "%name%", GameData.shopNames[engine.currentHouse]);
                    } else {
                        msg = DrawUtil.replace(
                            GameData.weatherEvents[weatherIndex][resultKind],
                            "%NN%", engine.assets.houseProgress[engine.currentHouse][1] + "");
                    }
                    // The panel spans the screen with a 3 px margin on each side; its height is
                    // the wrapped line count times fontHeight plus the top and bottom borders, so
                    // a three-line message is 3 * fontHeight plus borders.
                    int contentW = GameData.screenWidth - 6
                        - GameData.panelBorders[2]
                        - GameData.panelBorders[3];
                    int dialogH = GameData.fontHeight * DrawUtil.wrapText(msg, GameData.font,
                        contentW, ",!. ").size()
                        + GameData.panelBorders[0]
                        + GameData.panelBorders[1];

                    engine.drawPanel(engine.bufferGraphics, engine.frameImage2,
                        3,
                        topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2,
                        GameData.screenWidth - 6, dialogH, GameData.highlightColors[0]);

                    DrawUtil.drawWrapped(engine.bufferGraphics, msg,
                        GameData.screenWidth / 2,
                        topBound + (GameData.screenHeight - topBound - engine.bannerHeight - dialogH) / 2
                            + GameData.panelBorders[0],
                        contentW, Graphics.TOP | Graphics.HCENTER, GameData.fontHeight);
                }
            }
        }

        // The sound dialog is centred on the whole screen; in screenWidth - dialogW >> 1 the
        // subtraction binds first, so the difference is halved.
        if (engine.menuOpen) {
            engine.drawSidePanel(1);
            if (soundMenuOpen) {
                int dialogW = GameData.font.stringWidth("\u58F0\u97F3\u8BBE\u7F6E: < \u5173 > ")
                    + GameData.panelBorders[2]
                    + GameData.panelBorders[3];
                int dialogH = GameData.fontHeight
                    + GameData.panelBorders[0]
                    + GameData.panelBorders[1];

                engine.drawPanel(engine.bufferGraphics, engine.frameImage2,
                    GameData.screenWidth - dialogW >> 1,
                    GameData.screenHeight - dialogH >> 1,
                    dialogW, dialogH, GameData.highlightColors[0]);
                engine.bufferGraphics.setColor(0x222222);
                engine.bufferGraphics.drawString("\u58F0\u97F3\u8BBE\u7F6E: < "
                    + (engine.assets.soundOn ? "\u5F00" : "\u5173") + " > ",
                    GameData.screenWidth >> 1,
                    GameData.screenHeight - GameData.fontHeight >> 1,
                    Graphics.HCENTER | Graphics.TOP);
            }
        }

        // While the menu is closed, its scroll and arrow are reset every frame, so it always
        // reopens on the first entry.
        if (!engine.menuOpen) {
            engine.scrollOffset = 0;
            engine.arrowIndex = 0;
        }
    }

    /**
     * Draws the bottom text box. Off a house it types the current page; over a house it shows the
     * house name and required popularity instead, and typing pauses meanwhile.
     */
    private void drawTypewriter() {
        if (!findHouseAt()) {
            engine.bufferGraphics.setColor(0x222222);
            String line = null;
            int i = 0;
            // Lines before textPos are drawn whole; the current line shows charIndex + 1
            // characters, so a charIndex of 2 shows three. When charIndex + 1 passes the line's
            // length, substring throws and the whole line is drawn.
            while (i < textPos + 1) {
                line = (String) textLines.elementAt(lineStart + i);
                if (!textDone && i == textPos) {
                    try {
                        line = line.substring(0, charIndex + 1);
                    } catch (Exception ex) {
                    }
                }
                engine.bufferGraphics.drawString(line, peopleImage.getWidth(),
                    GameData.screenHeight - engine.bannerHeight
                        + GameData.panelMargins[0] + i * GameData.fontHeight,
                    Graphics.TOP | Graphics.LEFT);
                i = i + 1;
            }
            if (!textDone) {
                // One character is added every third frame, and none while the menu is open.
                if (engine.frameCounter % 3 == 0 && !engine.menuOpen) {
                    charIndex++;
                }
                // A page ends after its second line or at the last line of the text, which sets
                // textDone and starts a blink; otherwise typing moves on to the page's second
                // line.
                if (charIndex == ((String) textLines.elementAt(lineStart + textPos)).length()) {
                    if (textPos == 1 || textPos == textLines.size() - 1 - lineStart) {
                        textDone = true;
                        blinking = true;
                    } else {
                        textPos++;
                        charIndex = 0;
                    }
                }
            }
        } else {
            engine.bufferGraphics.setColor(0x000000);
            engine.bufferGraphics.drawString("\u8FD9\u91CC\u662F", peopleImage.getWidth(),
                GameData.screenHeight - engine.bannerHeight + GameData.panelMargins[0],
                0);
            engine.bufferGraphics.drawString("\u9700\u8981\u4EBA\u6C14", peopleImage.getWidth(),
                GameData.screenHeight - engine.bannerHeight + GameData.panelMargins[0] + GameData.fontHeight,
                0);
            engine.bufferGraphics.setColor(0xFF0000);
            // The shop name is drawn in red after the first label. The required popularity below
            // it is anchored by its right edge, so it ends where the name ends.
            engine.bufferGraphics.drawString(GameData.shopNames[engine.currentHouse],
                peopleImage.getWidth() + GameData.font.stringWidth("\u8FD9\u91CC\u662F"),
                GameData.screenHeight - engine.bannerHeight + GameData.panelMargins[0],
                0);
            engine.bufferGraphics.drawString(
                GameData.houseStats[engine.currentHouse][4] + "",
                peopleImage.getWidth()
                    + GameData.font.stringWidth("\u8FD9\u91CC\u662F")
                    + GameData.font.stringWidth(GameData.shopNames[engine.currentHouse]),
                GameData.screenHeight - engine.bannerHeight
                    + GameData.panelMargins[0] + GameData.fontHeight,
                Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * render runs before input, so currentHouse, which findHouseAt sets while drawing the text
     * box, matches the point's position in this same frame. While transition is nonzero, or during
     * the sixteen intro phases, input is never read.
     */
    public final byte tick() {
        render();
        // phase does not advance during a transition, so the intro waits until the transition
        // ends.
        if (engine.transition != 0) {
            return 1;
        }
        if (phase < 16) {
            phase++;
            if (phase == 16) {
                dialogShown = true;
                // With no pending event, the opening row depends on the goals, checked in order:
                // popularity at or above popularityGoal picks row 2 even if the week is past
                // weekGoal, then a late week picks row 5, and otherwise row 1 is used. With
                // hasEvent set, nodeIndex keeps its value, which is 0 on a new scene.
                if (!engine.assets.hasEvent) {
                    if (engine.assets.popularity >= engine.assets.popularityGoal) {
                        nodeIndex = 2;
                    } else if (engine.assets.week > engine.assets.weekGoal) {
                        nodeIndex = 5;
                    } else {
                        nodeIndex = 1;
                    }
                }
                textId = ScriptData.table[nodeIndex][1];
                prepareText();
            }
            return 1;
        }
        return handleInput();
    }

    /**
     * Finds the first house whose rectangle holds the point's top-left corner, so the lower index
     * wins where rectangles overlap. It stores that house in engine.currentHouse, or -1 when none
     * matches.
     */
    private boolean findHouseAt() {
        int house = 0;
        while (house < GameData.houseStats.length) {
            Rect rect = new Rect(
                GameData.houseStats[house][0],
                GameData.houseStats[house][1],
                GameData.houseStats[house][2],
                GameData.houseStats[house][3]);
            if (DrawUtil.contains(pointX, pointY, rect)) {
                engine.currentHouse = house;
                return true;
            }
            house++;
        }
        engine.currentHouse = -1;
        return false;
    }
}
