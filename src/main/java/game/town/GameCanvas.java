/*
 * Runs a fixed 128x160 game on a background thread. run() ticks about every 50 ms and lets the
 * active scene object update itself into the off-screen buffer. It then overlays the popup, the
 * corner texts and any wipe transition, and paint() copies the buffer to the screen. A scene asks
 * for a change by returning an id other than 1 from its update: run() starts a wipe out,
 * drawTransition switches to wipe in once the screen is covered, and on the next frame changeScene
 * releases the old scene and builds the new one. Key events are folded into the keyState bitmask
 * that scenes read with pollKey, and texts come from a blob loaded by loadData and read by
 * loadString.
 */
package game.town;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 *
 * This class drives the main loop, handles input, switches between the scene
 * screens and renders everything into an off-screen buffer.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /** Tile image used for drawing panel frames */
   Image frameImage1;

   /** Secondary image used for frame drawing */
   Image frameImage2;

   /** Arrow image used in selection menus */
   Image arrowImage;

   /** Reference to the parent MIDlet */
   nurturanceMID midlet;

   /** Backing image for double buffering */
   Image buffer;

   /** Graphics object associated with the buffer */
   Graphics bufferGraphics;

   /** Frame counter for timing animations */
   long frameCounter;

   /** Flag controlling whether the game loop should continue running */
   boolean running;

   /** Selection passed to the selection screen */
   int selection;

   /** Index of the arrow in the side panel list */
   int arrowIndex;

   /** Scroll offset for the side panel animation */
   int scrollOffset;

   /** Soft-key label displayed at the bottom right of the screen */
   public String rightLabel = "";

   /** Soft-key label displayed at the bottom left of the screen */
   public String leftLabel = "";

   /** Wipe step used during transitions for animation */
   static int wipeStep = 0;

   /** Bitmask representing currently pressed keys */
   public int keyState;

   /** Bitmask of the last key pressed (used to filter repeated events) */
   public int lastKey;

   /** Tick value when the last key press occurred */
   public long lastKeyTime;

   /** Indicates whether a popup message should be displayed */
   boolean showMessage;

   /** Message text shown in a popup panel */
   String message;

   /** Transition mode flag (0 = none, 1 = wipe out, 2 = wipe in) */
   byte transition;

   /** Current scene identifier */
   byte scene;

   /** Scene to enter once the wipe out has finished (1 = none) */
   byte pendingScene;

   /** Scene requested by the current scene (1 = stay) */
   byte nextScene;

   /** Whether an interruption occurred while in selection screen */
   boolean resumePending;

   /** Random number generator */
   Random random;

   /** Miscellaneous integer utility field */
   int spare;

   /** Stage passed to the selection screen */
   int stage;

   /** Shared game data; also provides the character name for texts */
   Assets assets;

   /** HUD panel */
   HudPanel hud;

   /** Keeps track of the resource data loaded from file */
   byte[] resourceBytes;

   /** Reference to rendering thread */
   Thread thread;

   /** Selection screen (scene 3) */
   SelectionScreen selectionScreen;

   /** Hire screen (scene 6) */
   HireScreen hireScreen;

   /** Score screen (scene 7) */
   ScoreScreen scoreScreen;

   /** Menu screen (scene 2) */
   MenuScreen menuScreen;

   /** Town scene (scene 4) */
   TownScene townScene;

   /** Height of a two-line text panel including its margins */
   int bannerHeight;

   /** Whether the town's side menu is open */
   boolean menuOpen;

   /** House under the town's point (-1 = none) */
   int currentHouse;

   /** Partner hired for the show */
   int partnerIndex;

   /** Tone player for warnings */
   Sound sound;

   /**
    * Create the main game canvas.
    *
    * @param midlet reference to the running MIDlet for lifecycle callbacks.
    */
   public GameCanvas(nurturanceMID midlet) {
      this.running = true;
      this.showMessage = false;
      this.message = "";
      // Seeded from the clock, so each launch produces a different sequence.
      this.random = new Random(System.currentTimeMillis());
      this.spare = 0;
      this.resumePending = false;
      this.arrowIndex = 0;
      this.selection = 0;
      this.stage = 0;
      // request full screen mode
      this.setFullScreenMode(true);
      this.midlet = midlet;
      // fixed low resolution suitable for classic devices
      GameData.screenWidth = 128;
      GameData.screenHeight = 160;
      this.buffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
      this.bufferGraphics = this.buffer.getGraphics();

      // attempt to load a few crucial images; errors are logged
      try {
         this.frameImage1 = Image.createImage("/res/frame1.png");
         this.frameImage2 = Image.createImage("/res/frame2.png");
         this.arrowImage = Image.createImage("/res/p_arrow.png");
      } catch (Exception e) {
         ErrorLogger.log(e);
         e.printStackTrace();
      }

      // Both exist before changeScene, which constructs the first scene with this canvas as its
      // argument.
      this.assets = new Assets(this);
      this.hud = new HudPanel(this);
      this.sound = new Sound(this);

      // start at the menu scene
      this.changeScene((byte)2);
      this.bufferGraphics.setFont(GameData.font);
      // height of a two-line text panel
      this.bannerHeight = GameData.fontHeight * 2 + GameData.panelMargins[0] + GameData.panelMargins[1];
   }

   /**
    * Draw the soft-key labels at the bottom of the screen.
    */
   private void drawLabels() {
      // Empty texts are skipped; the left label is placed one pixel in from the bottom-left corner
      // and the right label one pixel in from the bottom-right.
      if (this.leftLabel != "") {
         DrawUtil.drawText(this.bufferGraphics, 0, 16777164, this.leftLabel, 1, GameData.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (this.rightLabel != "") {
         DrawUtil.drawText(this.bufferGraphics, 0, 16777164, this.rightLabel, GameData.screenWidth - 1, GameData.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Set the soft-key labels.
    *
    * @param leftLabel  text for the bottom left corner
    * @param rightLabel text for the bottom right corner
    */
   public final void setTexts(String leftLabel, String rightLabel) {
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
   }

    /**
    * Handle scene transitions.  Release resources from the outgoing scene
    * and prepare the requested scene.
    *
    * @param newScene the identifier of the scene to enter
    */
    private void changeScene(byte newScene) {
   // Releases the outgoing scene. The menu is kept and reset rather than dropped, while the other
   // scenes release their images and are nulled so the next entry rebuilds them fresh.
   switch (this.scene) {
      case 2:
         this.menuScreen.reset(true, -1);
         break;
      case 3:
         this.selectionScreen.releaseImages();
         this.selectionScreen = null;
         break;
      case 4:
         this.townScene.releaseImages();
         this.townScene = null;
         break;
      case 6:
         this.hireScreen.releaseImages();
         this.hireScreen = null;
         break;
      case 7:
         this.scoreScreen.releaseImages();
         this.scoreScreen = null;
   }
   // A returning menu reuses its instance in state 5. Scene 5 ends the main loop. The selection
   // screen is built from the current selection and stage, so those must be set before the change
   // is requested.
   switch (newScene) {
      case 2:
         if (this.menuScreen == null) {
            this.menuScreen = new MenuScreen(this);
         } else {
            this.menuScreen.setState((byte)5);
         }
         break;
      case 3:
         if (this.selectionScreen == null) {
            this.selectionScreen = new SelectionScreen(this, this.selection, this.stage);
         }
         break;
      case 4:
         if (this.townScene == null) {
            this.townScene = new TownScene(this);
         }
         break;
      case 5:
         this.running = false;
         break;
      case 6:
         if (this.hireScreen == null) {
            this.hireScreen = new HireScreen(this);
         }
         break;
      case 7:
         if (this.scoreScreen == null) {
            this.scoreScreen = new ScoreScreen(this);
         }
   }
   // Resetting nextScene to 1 stops run() from starting another transition straight away.
   this.scene = newScene;
   this.nextScene = 1;
}

    /**
    * Query the current keyState for a key bitmask, optionally clearing it.
    *
    * @param key bitmask of the action to check
    * @param consume if true, the bit will be cleared after query
    * @return true if the bit is set
    */
    public final synchronized boolean pollKey(int key, boolean consume) {
  // Every bit of key must be set, so a multi-bit key tests all of them together and key 0 always
  // returns true. With consume, the bits stay clear until keyPressed sets them again, so a press
  // is handled once even while the key is held.
  if ((this.keyState & key) == key) {
     if (consume) {
        this.keyState &= ~key;
     }
     return true;
  } else {
     return false;
  }
}

    /**
    * Translate raw hardware keyCode into an internal bit mask action code.
    *
    * @param keyCode raw key or game action constant
    * @return the corresponding bit mask (0 if unknown)
    */
    private int mapKeyCode(int keyCode) {
   int mask = 0;
   boolean mapped = true;
   // Each key gets its own bit so several can be held at once. KEY_NUM0 to KEY_NUM9 map in order
   // to bits 1 to 512. The other listed codes share bits in pairs as shown.
   switch (keyCode) {
      case -8:
         mask = 524288;
         break;
      case -7:
      case 22:
         mask = 262144;
         break;
      case -6:
      case 21:
         mask = 131072;
         break;
      case KEY_POUND:
         mask = 65536;
         break;
      case KEY_STAR:
         mask = 32768;
         break;
      case KEY_NUM0:
         mask = 1;
         break;
      case KEY_NUM1:
         mask = 2;
         break;
      case KEY_NUM2:
         mask = 4;
         break;
      case KEY_NUM3:
         mask = 8;
         break;
      case KEY_NUM4:
         mask = 16;
         break;
      case KEY_NUM5:
         mask = 32;
         break;
      case KEY_NUM6:
         mask = 64;
         break;
      case KEY_NUM7:
         mask = 128;
         break;
      case KEY_NUM8:
         mask = 256;
         break;
      case KEY_NUM9:
         mask = 512;
         break;
      default:
         mapped = false;
   }
   // Any other code falls back to MIDP game actions: UP gives 1024, LEFT 2048, FIRE 4096, RIGHT
   // 8192 and DOWN 16384. Everything else gives 0, which adds no bit.
   if (!mapped) {
      int action = this.getGameAction(keyCode);
      switch (action) {
         case UP:
            mask = 1024;
            break;
         case LEFT:
            mask = 2048;
            break;
         default:
            break;
         case RIGHT:
            mask = 8192;
            break;
         case DOWN:
            mask = 16384;
            break;
         case FIRE:
            mask = 4096;
      }
   }
   return mask;
}

    /**
    * Called when the canvas loses focus (e.g. incoming call).  Suspend
    * the MIDlet and clear any transient input state.
    */
    public final void hideNotify() {
   // While suspended is true, run() skips frames until showNotify clears it. Clearing the input
   // means no key stays set across the pause.
   this.midlet.suspended = true;
   this.clearInput();
   // The interruption is recorded only for scene 3, and the flag is not cleared here.
   if (this.scene == 3) {
      this.resumePending = true;
   }
}

   /**
    * System notification that the MIDlet is resumed.  Clears the suspended
    * flag so that the main loop may proceed.
    */
   public final void showNotify() {
      this.midlet.suspended = false;
   }

   /**
    * Start the game thread.
    */
   public final void start() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Drop the reference to the game thread.
    */
   public final void stop() {
      this.thread = null;
   }

    /**
    * Primary keyPressed event handler.  Converts the key code into a
    * bitmask and merges it into the current keyState, ignoring a repeated
    * press of the same key within the same frame.
    */
    public final synchronized void keyPressed(int keyCode) {
   int mask = this.mapKeyCode(keyCode);
   // A repeat of the same mask in the same frame is dropped. Example: two presses of the same key
   // at frameCounter 40 set the bit once, and the next press is accepted from frame 41. A
   // different key is accepted even within the same frame. An unknown key (mask 0) still updates
   // lastKey.
   if (this.frameCounter - this.lastKeyTime >= 1L || mask != this.lastKey) {
      this.keyState |= mask;
      this.lastKey = mask;
      this.lastKeyTime = this.frameCounter;
   }
}

    /**
    * Primary keyReleased event handler.  Clears the corresponding bit
    * from the keyState bitmask.
    */
    public final synchronized void keyReleased(int keyCode) {
  // Only that key's bit is cleared; an unmapped code gives mask 0 and clears nothing.
  this.keyState &= ~this.mapKeyCode(keyCode);
}

    /**
     * Paint hook invoked by the MIDP runtime.  Simply displays the
     * precomputed back buffer.
     */
   public final void paint(Graphics g) {
      // The buffer is drawn unscaled at the origin.
      g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

    /**
     * Main run loop of the game.  Repeatedly updates the current scene,
     * performs transitions, draws messages and manages the frame rate.
     */
   public final void run() {
      // Marks the end of the previous frame and is used for frame pacing.
      long lastTime = System.currentTimeMillis();

      while (this.running) {
         try {
            // While suspended, the loop spins without counting frames or sleeping.
            if (this.midlet.suspended) {
               continue;
            }

            // frameCounter is the time base for key debouncing and the bobbing of the menu arrow.
            ++this.frameCounter;

            // handle scene swap depending on transition state
            if (this.transition == 2 && this.pendingScene != 1) {
               this.changeScene(this.pendingScene);
               this.pendingScene = 1;
            } else if (this.transition == 0 && this.nextScene != 1) {
               this.pendingScene = this.nextScene;
               this.transition = 1;
            }

            try {
               // delegate update to the current scene instance
               if (this.scene == 2) {
                  // The menu is not updated while a wipe heading to the menu is pending
                  // (pendingScene 2). Other scenes keep updating during both wipes.
                  if (this.menuScreen != null && this.pendingScene != 2) {
                     this.nextScene = this.menuScreen.update();
                  }
               } else if (this.scene == 3) {
                  if (this.selectionScreen != null) {
                     this.nextScene = this.selectionScreen.update();
                  }
               } else if (this.scene == 4) {
                  if (this.townScene != null) {
                     this.nextScene = this.townScene.tick();
                  }
               } else if (this.scene == 6) {
                  if (this.hireScreen != null) {
                     this.nextScene = this.hireScreen.update();
                  }
               } else if (this.scene == 7 && this.scoreScreen != null) {
                  this.nextScene = this.scoreScreen.update();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            // overlay any showMessage popup
            if (this.showMessage && this.transition == 0) {
               this.drawMessage(this.message, GameData.screenWidth, 0);
            }
            this.drawLabels();
            if (this.transition > 0) {
               // run() always uses style 0, the stripe wipe.
               this.drawTransition((byte) 0);
            }
            // serviceRepaints waits for paint, so the buffer is not drawn over while it is being
            // copied.
            this.repaint();
            this.serviceRepaints();
            long now = System.currentTimeMillis();

            try {
               // Pacing example: if a frame took 20 ms the thread sleeps 30 ms. At 50 ms or more
               // it only yields, so there is no catching up.
               if (now - lastTime < 50L) {
                  Thread.sleep(50L - (now - lastTime));
               } else {
                  Thread.yield();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Taken after the sleep, so the next frame's work is measured on its own.
            lastTime = System.currentTimeMillis();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Reached only once running is false, which changeScene sets on entering scene 5.
      this.midlet.exitApp();
   }

   /**
    * Clear any reported pending key presses.  Called when the canvas is
    * hidden to avoid stale input.
    */
   public final void clearInput() {
      // Setting lastKeyTime to 0 lets the next press through the repeat filter at once.
      this.keyState = 0;
      this.lastKey = 0;
      this.lastKeyTime = 0L;
   }

   /**
    * Load a string from the binary resource blob.  The blob starts with a
    * table of 8 bytes per entry holding the little-endian start and end
    * offsets (inclusive) of the UTF-8 text; "%char%" in the text is replaced
    * with the character name.
    *
    * @param index the desired string index
    * @return the string or null on error
    */
   public final String loadString(int index) {
      // A negative index returns null without reading anything.
      if (index >= 0) {
         try {
            // Each entry is 8 bytes: a 4-byte start offset, then a 4-byte end offset. Example: the
            // bytes 10 00 00 00 14 00 00 00 give start 16 and end 20, so 5 bytes are copied.
            int pos = 8 * index;
            int start = 0;

            for(int i = 0; i < 4; ++i) {
               // The & 255 stops the byte's sign from spreading, and the shift puts byte i at bits
               // 8i (little-endian).
               start |= (resourceBytes[pos] & 255) << i * 8;
               ++pos;
            }

            int end = 0;

            for(int i = 0; i < 4; ++i) {
               end |= (resourceBytes[pos] & 255) << i * 8;
               ++pos;
            }

            // The end offset is inclusive, hence the +1.
            byte[] data = new byte[end - start + 1];
            for(int i = 0; i < data.length; ++i) {
               data[i] = resourceBytes[start + i];
            }

            return DrawUtil.replace(new String(data, "UTF-8"), "%char%", this.assets.charName);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
      return null;
   }

   /**
    * Load an entire binary data file into memory so that subsequent calls
    * to {@link #loadString(int)} can access individual entries.  Errors are
    * ignored.
    *
    * @param name filename prefix without extension
    */
   public final void loadData(String name) {
      try {
         InputStream in;
         // This first stream only measures the length: skip returns how many bytes were actually
         // skipped, which is the whole file. The stream cannot rewind, so it is opened again.
         int length = (int)(in = this.getClass().getResourceAsStream("/res/" + name + ".bin")).skip(Integer.MAX_VALUE);
         in.close();
         in = this.getClass().getResourceAsStream("/res/" + name + ".bin");

         this.resourceBytes = new byte[length];

         // read returns the count it filled, which is added to read until length bytes are in.
         for(int read = 0; read < length; read += in.read(this.resourceBytes, read, length - read)) {
            ;
         }
         in.close();
      } catch (Exception e) {
         // Any failure leaves resourceBytes as it was.
         return;
      }
   }

   /**
    * Handle transitions between scenes by rendering a wipe out or wipe in
    * effect.  The {@code style} parameter selects the wipe pattern
    * (0 for stripes, 1 for a grid of blocks).
    */
   private void drawTransition(byte style) {
      int width = GameData.screenWidth;
      int height = GameData.screenHeight;
      this.bufferGraphics.setColor(0);

     // During the wipe out (transition 1), wipeStep goes up by one each frame for both styles.
     if (this.transition == 1) {
         int column;
         switch(style) {
         case 0:
            // striped wipe: draw black stripes that grow as wipeStep increases
            for(column = 0; column < 8; ++column) {
               // Stripe c starts growing c frames after stripe 0, at 2 px per frame, up to width/8
               // (16 at 128 px). The +2 applies only when eight stripes would fall short of the
               // right edge. Example at wipeStep 5: column 0 is 10 px, column 3 is 4 px, and
               // columns 5 to 7 are 0.
               int size = (wipeStep - column) * 2;
               if (size < 0) {
                  size = 0;
               }
               if (size > width / 8) {
                  size = width / 8;
                  if (size * 8 < width) {
                     size += 2;
                  }
               }
               this.bufferGraphics.fillRect(column * width / 8, 0, size, height);
            }
            // At width 128 this is true once wipeStep reaches 17. wipeStep then becomes width/16 =
            // 8, and the increment below makes it 9, so every stripe of the wipe in starts at full
            // width.
            if ((wipeStep - 8) * 2 * 8 > width) {
               wipeStep = width / 16;
               // prepare next scene -> move to wipe in
               this.transition = 2;

               // The white loading text is centred on this last covered frame before the swap,
               // except when exiting through scene 5.
               if (this.pendingScene != 5) {
                  this.bufferGraphics.setColor(16777215);
                  this.bufferGraphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
               }
            }
            break;
         case 1:
            // block wipe on an 11-column grid
            this.bufferGraphics.setColor(0);

            // Style 1 uses 11 columns of square cells width/11 wide (11 px at 128), and the blocks
            // repeat down the screen.
            for(column = 0; column < 11; ++column) {
               int size = (wipeStep - column) * 2;
               if (size < 0) {
                  size = 0;
               }
               if (size > width / 11) {
                  size = width / 11;
                  if (size * 11 < width) {
                     size += 2;
                  }
               }

               // The block in the last row is clipped so it ends at the screen height.
               for(int y = 0; y <= height; y += width / 11) {
                  int blockHeight = size;
                  if (y + blockHeight > height) {
                     blockHeight = height - y;
                  }
                  this.bufferGraphics.fillRect(column * width / 11, y, size, blockHeight);
               }
            }
            // Unlike the stripes, the block wipe finishes on the height, not the width.
            if ((wipeStep - 11) * 2 * 11 > height) {
               wipeStep = 0;
               this.transition = 2;
               if (this.pendingScene != 5) {
                  this.bufferGraphics.setColor(16777215);
                  this.bufferGraphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
               }
            }
         }

         wipeStep = wipeStep + 1;
      } else if (this.transition == 2) {
         int column;
         int size;
         switch(style) {
         case 0:
            // opposite direction: drawing inwards
            for(column = 0; column < 8; ++column) {
               // In the wipe in, wipeStep counts down. Column c clears once wipeStep + c reaches
               // 0, so the right-hand columns stay black longest. Each stripe sits at the right
               // edge of its column, so the black shrinks toward that edge.
               size = (wipeStep + column) * 2;
               if (size < 0) {
                  size = 0;
               }
               if (size > width / 8) {
                  size = width / 8;
                  if (size * 8 < width) {
                     size += 2;
                  }
               }

               this.bufferGraphics.fillRect((column + 1) * width / 8 - size, 0, size, height);
            }
            // All stripes are zero from wipeStep -7, and the wipe ends when wipeStep reaches -9.
            // The decrement after the reset leaves wipeStep at -1.
            if (wipeStep + 8 < 0) {
               wipeStep = 0;
               this.transition = 0;
            }
            wipeStep = wipeStep - 1;
            break;
         case 1:
            this.bufferGraphics.setColor(0);

            for(column = 0; column < 11; ++column) {
               size = (wipeStep - column) * 2;
               if (size < 0) {
                  size = 0;
               }
               if (size > width / 11) {
                  size = width / 11;
                  if (size * 11 < width) {
                     size += 2;
                  }
               }

               for(int y = 0; y <= height; y += width / 11) {
                  int blockHeight = size;
                  if (y + blockHeight > height) {
                     blockHeight = height - y;
                  }
                  // The wipe in for style 1 paints the remainder of each cell, its right part and
                  // its lower part, so each block's black area shrinks toward its top-left.
                  this.bufferGraphics.fillRect(column * width / 11 + size, y, width / 11 - size, width / 11);
                  this.bufferGraphics.fillRect(column * width / 11, y + blockHeight, width / 11, width / 11 - blockHeight);
               }
            }
            // Uses the same end test as the style 1 wipe out.
            if ((wipeStep - 11) * 2 * 11 > height) {
               wipeStep = 0;
               this.transition = 0;
            }
            wipeStep = wipeStep + 1;
         }
      }
   }

   /**
    * Draw a framed panel by stitching small corner and edge tiles from the
    * provided {@link Image} (typically {@code frameImage1} or {@code frameImage2}).
    *
    * @param width  desired width of the panel
    * @param height desired height of the panel
    */
   private static void drawBorder(Graphics g, Image image, int x, int y, int width, int height) {
      // Rounds up the number of 8 px edge tiles that fit between two 8 px corners. Example: width
      // 60 gives 44/8, so 6 tiles 48 px wide, centred from x+6.
      int columns = (width - 16) % 8 == 0 ? (width - 16) / 8 : (width - 16) / 8 + 1;
      int rows = (height - 16) % 8 == 0 ? (height - 16) / 8 : (height - 16) / 8 + 1;

      int i;
      for(i = 0; i < columns; ++i) {
         DrawUtil.drawRegion(g, image, 32, 0, x + (width - columns * 8) / 2 + 8 * i, y, 8, 8);
         DrawUtil.drawRegion(g, image, 48, 0, x + (width - columns * 8) / 2 + 8 * i, y + height - 8, 8, 8);
      }

      for(i = 0; i < rows; ++i) {
         DrawUtil.drawRegion(g, image, 56, 0, x, y + (height - rows * 8) / 2 + 8 * i, 8, 8);
         DrawUtil.drawRegion(g, image, 40, 0, x + width - 8, y + (height - rows * 8) / 2 + 8 * i, 8, 8);
      }

      // The corners are drawn last, so they cover any edge tile that overhangs them.
      DrawUtil.drawRegion(g, image, 0, 0, x, y, 8, 8);
      DrawUtil.drawRegion(g, image, 8, 0, x + width - 8, y, 8, 8);
      DrawUtil.drawRegion(g, image, 24, 0, x, y + height - 8, 8, 8);
      DrawUtil.drawRegion(g, image, 16, 0, x + width - 8, y + height - 8, 8, 8);
   }

   /**
    * Render a filled rectangle surrounded by the border graphics.
    *
    * @param color RGB color used for the fill
    */
   public final void drawPanel(Graphics g, Image image, int x, int y, int width, int height, int color) {
      g.setColor(color);
      // The fill is inset 4 px, so it sits under the border tiles and does not show outside the
      // frame.
      g.fillRect(x + 4, y + 4, width - 8, height - 8);
      drawBorder(g, image, x, y, width, height);
   }

   /**
    * Display a popup message in a panel at the center of the screen.  Uses
    * word wrapping to fit the text into the panel width.
    */
   private void drawMessage(String text, int width, int offset) {
      // The text width is the panel width minus the left and right borders. The line count comes
      // from wrapText, which breaks at the given characters.
      int textWidth = width - GameData.panelBorders[2] - GameData.panelBorders[3];
      int textHeight = GameData.fontHeight * DrawUtil.wrapText(text, GameData.font, textWidth, ",!. ").size();
      int height = textHeight + GameData.panelBorders[0] + GameData.panelBorders[1];
      // >> binds looser than -, so x is (screenWidth - width)/2 and y is (screenHeight - height -
      // offset)/2. With the full screen width passed by run(), x is 0.
      this.drawPanel(this.bufferGraphics, this.frameImage1, GameData.screenWidth - width >> 1, GameData.screenHeight - height - offset >> 1, width, height, GameData.highlightColors[0]);

      // Each line is centred horizontally, starting just below the top border.
      DrawUtil.drawWrapped(this.bufferGraphics, text, GameData.screenWidth / 2, (GameData.screenHeight - height - offset) / 2 + GameData.panelBorders[0], textWidth, Graphics.TOP | Graphics.HCENTER, GameData.fontHeight);
   }

   /**
    * Draw a scrolling side panel containing the list of choices.  The panel
    * slides in horizontally from the side given by {@code side}.
    *
    * @param side 1 for the right edge, anything else for the left edge
    */
   public final void drawSidePanel(int side) {
      // The panel width is sized from the first label only, plus the borders and 8 px for the
      // arrow.
      int width = GameData.font.stringWidth(GameData.choiceLabels[0]) + GameData.panelBorders[2] + GameData.panelBorders[3] + 8;
      int height = GameData.fontHeight * GameData.choiceLabels.length + GameData.panelBorders[0] + GameData.panelBorders[1];
      int x;
      // The panel slides in from the right by width/4 per call while the offset stays at or below
      // width. Example for width 60: the offset goes 0, 15, 30, 45, 60 and then stops with the
      // panel fully shown.
      if (side == 1) {
         x = GameData.screenWidth - this.scrollOffset;
         this.drawPanel(this.bufferGraphics, this.frameImage1, GameData.screenWidth - this.scrollOffset, 0, width, height, 16777215);
         if (this.scrollOffset + width / 4 <= width) {
            this.scrollOffset += width / 4;
         }
      } else {
         // The panel's left edge is at -width + scrollOffset, so it slides in from the left the
         // same way until the offset reaches width and the edge reaches zero.
         x = 0 - width + this.scrollOffset;
         this.drawPanel(this.bufferGraphics, this.frameImage1, 0 - width + this.scrollOffset, 0, width, height, 16777215);
         if (this.scrollOffset + width / 4 <= width) {
            this.scrollOffset += width / 4;
         }
      }
      this.bufferGraphics.setColor(0);

      int i;
      for(i = 0; i < GameData.choiceLabels.length; ++i) {
         // Labels are centred in the panel, one per font line, starting below the top border.
         this.bufferGraphics.drawString(GameData.choiceLabels[i], x + width / 2, GameData.panelBorders[0] + GameData.fontHeight * i, Graphics.TOP | Graphics.HCENTER);
      }

      // Centres the arrow image vertically within the row at arrowIndex.
      i = GameData.panelBorders[0] + (GameData.fontHeight - this.arrowImage.getHeight()) / 2 + this.arrowIndex * GameData.fontHeight;
      // frameCounter % 6 / 3 is 0 for three frames and 1 for three, so the arrow bobs by 1 px.
      this.bufferGraphics.drawImage(this.arrowImage, x + 6 + (int)(this.frameCounter % 6L) / 3, i, 0);
   }
}
