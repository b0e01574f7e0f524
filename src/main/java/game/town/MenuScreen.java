/*
 * Runs the title sequence and main menu as a frame-by-frame state machine. The states are a white
 * logo screen (4), an opening image with a prompt (7), an animated five-item menu (5), two
 * scrolling text pages (6 and 8) and a sound toggle (9). On each frame, update() first applies any
 * queued nextState through setState. It then calls enterState once to load that screen's images or
 * text, and render() draws into the canvas back buffer and, outside transitions, polls keys
 * through handleKeys. A key result of 100 marks the screen as finished, and update then picks the
 * next state and returns 1, or 2, 4 or 5 on certain exits.
 */
package game.town;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Index into menuLabels of the highlighted item; reset restores it when a page screen returns
	 * to the menu.
	 */
	int selected;
	
    String menuLabels[];
    Image logoImage;
    /**
     * Set by setState and cleared at the end of enterState, so each screen's resources are loaded
     * once per entry.
     */
    private boolean enterPending;
    public byte state;
    /**
     * A value of 1 means no state is queued; update switches screens only when this differs from
     * 1.
     */
    public byte nextState;
    /**
     * The state left by the last setState; the menu uses it to tell a return from a page screen
     * apart from a fresh entry.
     */
    public byte prevState;
    
    Image iconImage;
    
    /**
     * Horizontal slide offset of each of the five menu labels, recomputed by render every frame
     * from timer.
     */
    int itemOffsets[];
    /**
     * Index of the first item shown on pages 6 and 8; handleKeys keeps it between 0 and
     * items.size() - visibleRows.
     */
    int scrollTop;
    
    /**
     * True until the menu's slide-in animation has played once; while true, entering the menu
     * restarts timer at 0.
     */
    boolean firstVisit;
    GameCanvas canvas;
    Vector items;
    int visibleRows;
    /**
     * Colour used to clear the buffer before state drawing: white for the logo and opening
     * screens, 0 after reset.
     */
    int bgColor;
    /**
     * Frame counter: counts down in states 4 and 7, and counts up to 59 in state 5, where it
     * drives the animation and the input delay.
     */
    int timer;
    
    public MenuScreen(GameCanvas gameCanvas)
    {
        itemOffsets = new int[5];
        menuLabels = new String[] {
            "\u5f00 \u59cb", "\u7ee7 \u7eed", "\u5e2e \u52a9", "\u5173 \u4e8e", "\u9000 \u51fa"
        };
        canvas = gameCanvas;
        // Queues the logo screen so the first update enters state 4.
        nextState = 4;
        firstVisit = true;
    }

    public final void setState(byte newState)
    {
        enterPending = true;
        prevState = state;
        state = newState;
        nextState = 1;
        // Clears input so a key held during the switch does not act on the new screen.
        canvas.clearInput();
    }

    private void releaseLogo()
    {
        logoImage = null;
        // Drops the only image reference here before asking for collection, so its memory can be
        // reclaimed before the next image loads.
        System.gc();
    }

    // Key codes passed to the canvas are bit masks of the pressed keys.
    private byte handleKeys()
    {
        // While a message raised by the first menu item is shown, only two masks are read. 131072
        // resets and saves the assets and reports 100, 262144 just dismisses the message, and menu
        // navigation is blocked meanwhile.
        if(state == 5 && canvas.showMessage)
        {
            if(canvas.pollKey(131072, true))
            {
                canvas.assets.reset();
                canvas.assets.save();
                canvas.showMessage = false;
                canvas.setTexts("", "");
                return 100;
            }
            if(canvas.pollKey(262144, true))
            {
                canvas.showMessage = false;
                canvas.setTexts("", "");
            }
            return 1;
        }
        switch(state)
        {
        case 5:
            // Keys are read only once timer has reached 59; until then each frame only advances
            // the animation counter.
            if (timer < 59)
                timer++;
            else
            if (canvas.pollKey(131072, true) || canvas.pollKey(4096, true)|| canvas.pollKey(32, true))
            {
            	return 100;
            }
            else
            if(canvas.pollKey(16384, true) || 
            		canvas.pollKey(256, true) || 
            		canvas.pollKey(8192, true) || canvas.pollKey(64, true))
            {
                // Wraps around: with five labels, moving from selected 4 gives 0.
                selected = (selected + 1) % menuLabels.length;
            }
            else
            if(canvas.pollKey(1024, true) || 
            		canvas.pollKey(4, true) || 
            		canvas.pollKey(2048, true) || canvas.pollKey(16, true))
            {
                // Adding the length before the modulo keeps the result non-negative: selected 0
                // gives (0 + 5 - 1) % 5 = 4.
                selected = (selected + menuLabels.length - 1) % menuLabels.length;
            }
            break;

        case 4:
            // Counts down from the 35 set in enterState; two masks skip early, and reaching 0
            // finishes the logo on its own.
            if (timer > 0)
            {
                timer--;
                if (canvas.pollKey(4096, true) || canvas.pollKey(32, true))
                {
                	return 100;
                }
            } else
            {
            	return 100;
            }
            break;

        case 6:
            if(canvas.pollKey(1024, true) || canvas.pollKey(4, true))
            {
                if(scrollTop > 0)
                {
                    scrollTop--;
                }
            } else
            if(canvas.pollKey(16384, true) || canvas.pollKey(256, true))
            {
                // Stops once the last item is on screen: with 8 items and 5 visible rows,
                // scrollTop goes no higher than 3.
                if(scrollTop + visibleRows < items.size())
                {
                    scrollTop++;
                }
            } else
            if(canvas.pollKey(131072, true) || canvas.pollKey(4096, true)|| canvas.pollKey(32, true))
            {
                return 100;
            }
            break;

        case 8:
            if(canvas.pollKey(1024, true) || canvas.pollKey(4, true))
            {
                if(scrollTop > 0)
                {
                    scrollTop--;
                }
            } else
            if(canvas.pollKey(16384, true) || canvas.pollKey(256, true))
            {
                if(scrollTop + visibleRows < items.size())
                {
                    scrollTop++;
                }
            } else
            if(canvas.pollKey(131072, true) || canvas.pollKey(4096, true)|| canvas.pollKey(32, true))
            {
                return 100;
            }
            break;

        case 9:
            if(canvas.pollKey(1024, true) || 
            		canvas.pollKey(4, true) || 
            		canvas.pollKey(16384, true) || canvas.pollKey(256, true))
            {
            	// vertical keys have no effect on this screen
            } else
            if(canvas.pollKey(2048, true) || 
            		canvas.pollKey(8192, true) || 
            		canvas.pollKey(16, true) || 
            		canvas.pollKey(64, true))
            {
            	// Either horizontal group flips the sound flag; the flag is saved only when the
            	// screen is confirmed.
            	canvas.assets.soundOn = !canvas.assets.soundOn;
            } else
            if(canvas.pollKey(131072, true) || canvas.pollKey(4096, true)|| canvas.pollKey(32, true))
            {
                canvas.assets.save();
                return 100;
            }
            break;

        case 7:
            // The decrement runs before the key check, so confirm is accepted from the frame on
            // which the count reaches 0; a press before that does nothing.
            if(timer > 0)
            {
                timer--;
            }
            if(canvas.pollKey(131072, true) || canvas.pollKey(4096, true)|| canvas.pollKey(32, true))
            {
                if(timer == 0)
                {
                    return 100;
                }
            }
            break;
        }
        return 1;
    }

    private void enterState(byte newState)
    {
    	String s;
    	
        switch(newState)
        {
        case 4:
            bgColor = 0xffffff;
            timer = 35;
            try
            {
                // A failed load leaves logoImage null, and render then skips drawing it.
                logoImage = Image.createImage("/res/logoMET.png");
            }
            catch(IOException _ex) { }
            break;

        case 6:
            items = new Vector();
            // Eight strings, indices 0 to 7, one per row.
            for(int i = 0; i < 8; i++)
            {
                items.addElement(canvas.loadString(i));
            }

            // Rows fit below the 24-pixel title area with a reserve of fontHeight + 2 at the
            // bottom: with height 208 and fontHeight 16, (184 - 18) / 16 = 10.
            visibleRows = ((GameData.screenHeight - 24) - (GameData.fontHeight + 2)) / GameData.fontHeight;
            scrollTop = 0;
            try
            {
                // Loaded once and then kept for both text pages.
                if(arrowImage == null)
                {
                    arrowImage = Image.createImage("/res/arrow.png");
                }
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
            break;

        case 5:
            // Only the first visit restarts the slide-in; later entries leave timer unchanged.
            if(firstVisit)
            {
                timer = 0;
            }
            canvas.loadData("info");
            break;

        case 7:
            bgColor = 0xffffff;
            timer = 30;
            try
            {
                // Loads only when no image is held; leaving state 4 releases the logo, so this
                // loads the opening image.
                if(logoImage == null)
                {
                    logoImage = Image.createImage("/res/start/op.png");
                }
            }
            catch(IOException _ex) { }
            break;

        case 8:
            items = new Vector();
            s = "";
            // Strings 9 to 11 are joined into one text, which is then split into lines by
            // DrawUtil.wrapText at width screenWidth - 10 with " ,?!" as break characters.
            for(int i = 0; i < 3; i++)
            {
                s += canvas.loadString(i + 9);
            }

            items = DrawUtil.wrapText(s, GameData.font, GameData.screenWidth - 10, " ,?!");
            visibleRows = ((GameData.screenHeight - 24) - (GameData.fontHeight + 2)) / GameData.fontHeight;
            scrollTop = 0;

            try{
                if(arrowImage == null)
                {
                    arrowImage = Image.createImage("/res/arrow.png");
                }
            }
            catch(IOException ioexception) {
            	ErrorLogger.log(ioexception);
            	ioexception.printStackTrace();
            }
            break;
        }
        // Cleared last so that update calls enterState only once per entry.
        enterPending = false;
    }

    /**
     * freeLogo releases the logo; a negative selection leaves the selection as it is.
     */
    public final void reset(boolean freeLogo, int selection)
    {
        if(freeLogo)
        {
            releaseLogo();
        }
        if(selection >= 0)
        {
            selected = selection;
        }
        bgColor = 0;
    }

    private byte render()
    {
    	String s;
    	int rows;
    	
        // Clears the whole back buffer first; the menu and page states then paint their own
        // background over it.
        canvas.bufferGraphics.setColor(bgColor);
        canvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // State 7 places its image at its own position further down, so the centred draw is
        // skipped there.
        if(logoImage != null && 
        		state != 7)
        {
            canvas.bufferGraphics.drawImage(logoImage, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER|Graphics.VCENTER);
        }

        switch(state)
        {
        case 5:
            int labelWidth = GameData.font.stringWidth(menuLabels[0]);
            canvas.bufferGraphics.setColor(0x0b64a4);
            canvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			// Each label slides in over 8 frames by a fixed step. fullOffset places a label of the
			// first label's width centred. With width 176 and labelWidth 32: fullOffset = 104, step
			// 13, final x = 104 - 32 = 72.
			int step = ((GameData.screenWidth - labelWidth) / 2 + labelWidth) / 8;
			int fullOffset = ((GameData.screenWidth - labelWidth) / 2 + labelWidth);
            // Labels start about nine frames apart. At timer 10, label 0 is at 104, label 1 is at
            // 13, and the rest are at 0, which means they are drawn at x = -32, off screen.
            itemOffsets[0] = timer < 8 ? step * timer : fullOffset;
            itemOffsets[1] = timer > 8 && timer < 17 ? step * (timer - 9) : timer >= 9 ? fullOffset : 0;
            itemOffsets[2] = timer > 17 && timer < 26 ? step * (timer - 17) : timer >= 18 ? fullOffset : 0;
            itemOffsets[3] = timer > 26 && timer < 35 ? step * (timer - 26) : timer >= 27 ? fullOffset : 0;
            itemOffsets[4] = timer > 35 && timer < 44 ? step * (timer - 35) : timer >= 36 ? fullOffset : 0;
            for(int i = 0; i < itemOffsets.length; i++)
            {
                DrawUtil.drawText(canvas.bufferGraphics, 0xb2b201, 0xad653b, menuLabels[i], 0 - labelWidth + itemOffsets[i], 13 + 18 * i, 0);
            }

            // The highlighted copy of the selected label is drawn only after every label has
            // arrived, once timer passes 54.
            if(timer > 54)
            {
                DrawUtil.drawText(canvas.bufferGraphics, 0xfffd01, 0xf68f54, menuLabels[selected], 0 - labelWidth + itemOffsets[selected], 13 + 18 * selected, 0);
            }
            // Marks the slide-in as played, so later menu entries don't restart it.
            if(timer == 55)
            {
                firstVisit = false;
            }
            break;

        case 6:
            canvas.bufferGraphics.setColor(0x396da5);
            canvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            s = "\u5173 \u4e8e";
            DrawUtil.drawText(canvas.bufferGraphics, 0xbecbfd, 0x0639f9, s, GameData.screenWidth >> 1, 5, Graphics.TOP|Graphics.HCENTER);
            canvas.bufferGraphics.setColor(0xffffff);
            // Draws at most visibleRows items starting at scrollTop; a shorter list is drawn in
            // full.
            rows = visibleRows > items.size() ? items.size() : visibleRows;
            for(int i = 0; i < rows; i++)
            {
                canvas.bufferGraphics.drawString((String)items.elementAt(i + scrollTop), 5, 24 + i * GameData.fontHeight, Graphics.TOP|Graphics.LEFT);
            }

            // The upper 10x5 region of the arrow image is drawn when items lie above the view, and
            // the lower region when items lie below.
            if(scrollTop > 0)
            {
                DrawUtil.drawRegion(canvas.bufferGraphics, arrowImage, 0, 0, GameData.screenWidth / 2 - 5, GameData.screenHeight - 12, 10, 5);
            }
            if(visibleRows + scrollTop < items.size())
            {
                DrawUtil.drawRegion(canvas.bufferGraphics, arrowImage, 0, 5, GameData.screenWidth / 2 - 5, GameData.screenHeight - 6, 10, 5);
            }
            break;

        case 9:
            canvas.bufferGraphics.setColor(0x396da5);
            canvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            s = "\u8bbe \u7f6e";
            DrawUtil.drawText(canvas.bufferGraphics, 0xbecbfd, 0x0639f9, s, GameData.screenWidth >> 1, 5, Graphics.TOP|Graphics.HCENTER);
            canvas.bufferGraphics.setColor(0xffffff);
            // The value between the angle brackets reflects the current soundOn flag.
            s = "\u58f0\u97f3\u8bbe\u7f6e: < " + ((canvas.assets.soundOn) ? "\u5f00" : "\u5173") + " > ";
            canvas.bufferGraphics.drawString(s, GameData.screenWidth >> 1, 80, Graphics.BOTTOM|Graphics.HCENTER);
            break;

        case 7:
            canvas.bufferGraphics.setColor(0x0b64a4);
            canvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            // The image is centred in the height left above the bottom prompt line.
            canvas.bufferGraphics.drawImage(logoImage, GameData.screenWidth >> 1, ((GameData.screenHeight - 4 - logoImage.getHeight() - GameData.fontHeight) / 2), Graphics.TOP|Graphics.HCENTER);
            // The prompt appears only once timer has counted down, the same point at which
            // handleKeys starts accepting confirm.
            if(timer <= 0)
            {
                DrawUtil.drawText(canvas.bufferGraphics, 0xbecbfd, 0x0639f9, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed...", GameData.screenWidth >> 1, GameData.screenHeight - 2, Graphics.BOTTOM|Graphics.HCENTER);
            }
            break;

        case 8:
            canvas.bufferGraphics.setColor(0x396da5);
            canvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            s = "\u5e2e \u52a9";
            DrawUtil.drawText(canvas.bufferGraphics, 0xbecbfd, 0x0639f9, s, GameData.screenWidth >> 1, 5, Graphics.TOP|Graphics.HCENTER);
            canvas.bufferGraphics.setColor(0xffffff);
            rows = visibleRows > items.size() ? items.size() : visibleRows;
            for(int i = 0; i < rows; i++)
            {
                canvas.bufferGraphics.drawString((String)items.elementAt(i + scrollTop), 5, 24 + i * GameData.fontHeight, Graphics.TOP|Graphics.LEFT);
            }

            if(scrollTop > 0)
            {
                DrawUtil.drawRegion(canvas.bufferGraphics, arrowImage, 0, 0, GameData.screenWidth / 2 - 5, GameData.screenHeight - 12, 10, 5);
            }
            if(visibleRows + scrollTop < items.size())
            {
                DrawUtil.drawRegion(canvas.bufferGraphics, arrowImage, 0, 5, GameData.screenWidth / 2 - 5, GameData.screenHeight - 6, 10, 5);
            }
            break;
       
        }

        // During a canvas transition no keys are read and timer doesn't change, because both
        // happen in handleKeys; the current state pauses.
        if(canvas.transition > 0)
        {
            return 1;
        } else
        {
        	return handleKeys();
        }
    }

    public final byte update()
    {
        // Applying the queued state first sets enterPending for this frame's state.
        if(nextState != 1)
        {
            setState(nextState);
        }
        switch(state)
        {
        default:
            break;

        case 4:
            if(enterPending)
            {
                enterState(state);
                canvas.setTexts("", "");
            }
            nextState = render();
            if(nextState == 100)
            {
                // Queues the opening screen and releases the logo image, so state 7 loads its own.
                nextState = 7;
                reset(true, -1);
            }
            break;

        case 5:
            if(enterPending)
            {
                // A return from a page screen skips enterState, which keeps the animation state;
                // reset has already restored selected to 2 or 3, so it is nonzero here.
                if((prevState == 6 || prevState == 9 || prevState == 8) && selected != 0)
                {
                    canvas.setTexts("", "");
                }
                if(prevState != 6 && prevState != 9 && prevState != 8)
                {
                    enterState(state);
                    canvas.setTexts("", "");
                    // The default highlight is the second item when a save exists, and the first
                    // otherwise.
                    selected = canvas.assets.hasSave ? 1 : 0;
                }
            }
            nextState = render();
            if(nextState == 100)
            {
                // The menu stays in control unless a case below queues another state.
                nextState = 1;
                switch(selected)
                {
                case 0:
                    nextState = 1;
                    // With a save present, this choice only raises a two-button message; the
                    // message branch in handleKeys then handles the answer.
                    if(canvas.assets.hasSave)
                    {
                        canvas.showMessage = true;
                        canvas.message = "\u91cd\u65b0\u5f00\u59cb\u5c06\u4f1a\u6e05\u9664\u5df2\u6709\u7684\u8bb0\u5f55\uff08\u60a8\u5145\u503c\u83b7\u5f97\u7684\u91d1\u94b1\u4e0d\u4f1a\u88ab\u6e05\u9664\uff09\uff0c\u662f\u5426\u7ee7\u7eed";
                        canvas.setTexts("\u662f", "\u5426");
                    } else
                    {
                        canvas.assets.reset();
                        canvas.assets.hasSave = true;
                        canvas.assets.save();
                        // Returns 4 to the caller once fresh assets have been saved.
                        return 4;
                    }
                    break;

                case 1:
                    nextState = 1;
                    if(canvas.assets.hasSave)
                    {
                        canvas.assets.load();
                    } else
                    {
                        canvas.assets.reset();
                        canvas.assets.hasSave = true;
                        canvas.assets.save();
                    }
                    // Both paths leave loaded or fresh assets in place and return 4.
                    return 4;

                case 2:
                    nextState = 8;
                    break;
                case 3:
                    nextState = 6;
                    break;
                case 4:
                    nextState = 1;
                    // Return 5 reports the last menu item to the caller.
                    return 5;
                }
            }
            break;

        case 6:
            if(enterPending)
            {
                enterState(state);
                canvas.setTexts("\u786e\u8ba4", "");
            }
            nextState = render();
            if(nextState == 100)
            {
                nextState = 5;
                // The selection goes back to index 3, the item that opens this page.
                reset(false, 3);
            }
            break;

        case 8:
            if(enterPending)
            {
                enterState(state);
                canvas.setTexts("\u786e\u8ba4", "");
            }
            nextState = render();
            if(nextState == 100)
            {
                nextState = 5;
                // The selection goes back to index 2, the item that opens this page.
                reset(false, 2);
            }
            break;

        case 9:
            if(enterPending)
            {
                enterState(state);
                canvas.setTexts("\u786e\u8ba4", "");
                selected = 0;
            }
            nextState = render();
            if(nextState == 100)
            {
                nextState = 5;
                reset(false, 3);
            }
            break;

        case 7:
            if(enterPending)
            {
                enterState(state);
                canvas.setTexts("", "");
            }
            nextState = render();
            if(nextState == 100)
            {
                nextState = 5;
                // The image is released before returning 2; the queued state 5 is applied on the
                // next update.
                reset(true, -1);
                return 2;
            }
            break;
        }
        return 1;
    }

    /**
     * Arrow sprite for the scroll markers, loaded by the first page screen entered and kept
     * afterwards.
     */
    Image arrowImage;
    
}
