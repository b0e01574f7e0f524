/*
 * Application entry point. The constructor builds the game canvas and a GameScreen; startApp shows
 * the canvas and starts it on the first call or resumes it on later calls, and pauseApp hides it.
 * openScreen records the current displayable and mode before showing the GameScreen, and
 * returnToScreen restores that displayable when the screen reports state 1, 2 or 3.
 */
package game.town;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class nurturanceMID extends MIDlet
{
	public nurturanceMID()
    {
		firstStart = true;
        mode = 0;
        gameCanvas = new GameCanvas(this);
        screen = new GameScreen(this, "YX PACK,30,10026,23", "558899");
    }
    
    public final void returnToScreen()
    {
        // Only states 3 and 1 in mode 0 credit 2000 to both money and bonus, saved at once. Any
        // state other than 1, 2 or 3 leaves the screen shown.
        if(screen.state == 3 || screen.state == 1)
        {
            if(mode == 0)
            {
            	int amount = 2000;
            	gameCanvas.assets.money += amount;
            	gameCanvas.assets.bonus += amount;
            	gameCanvas.assets.save();	
                
            }
            screen.release();
            // Restores what openScreen saved, so openScreen must have run first.
            Display.getDisplay(this).setCurrent(previousDisplayable);
        } else
        if(screen.state == 2)
        {
            screen.release();
            Display.getDisplay(this).setCurrent(previousDisplayable);
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        gameCanvas.stop();
    }
    
    public final void exitApp()
    {
        // The canvas is stopped before the platform is told the app has finished.
        destroyApp(false);
        notifyDestroyed();
    }
    
    protected void pauseApp()
    {
        gameCanvas.hideNotify();
    }
    
    public final void openScreen(int screenMode)
    {
        Display display = Display.getDisplay(this);
        // Saved before switching, so returnToScreen can go back to it.
        previousDisplayable = display.getCurrent();
        mode = screenMode;
        screen.setState((byte)0);
        screen.update();
        display.setCurrent(screen);
    }
    
    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(gameCanvas);
        suspended = false;
        if (firstStart)
        {
            gameCanvas.start();
            firstStart = false;
        } else
        {
            gameCanvas.showNotify();
        }
    }
    
    GameCanvas gameCanvas;
    GameScreen screen;
    boolean firstStart;
    volatile boolean suspended = false;
    int mode;
    Displayable previousDisplayable;
}
