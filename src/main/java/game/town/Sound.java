package game.town;

import javax.microedition.media.Manager;

/**
 * Short warning tones, played only while the record's sound setting is on.
 */
public final class Sound {
    GameCanvas canvas;

    public Sound(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sounds a 200 ms tone, MIDI note 60 + id.
     */
    public final void play(int id) {
        if (this.canvas.assets.soundOn) {
            try {
                Manager.playTone(60 + id, 200, 80);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
