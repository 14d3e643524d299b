/*
 * Plays background music through a single MIDI Player, which each play replaces and stop releases.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    /**
     * Volume 0..100 for every track; saved and loaded with the music setting.
     */
    public static int musicVolume = 100;

    private Player player;

    // Plays the MIDI resource /musicN.mid; loopCount -1 repeats it until stop
    public final void play(int track, int loopCount) {
        // Closing the previous player first keeps only one track playing.
        stop();
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/music").append(track).append(".mid").toString()), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loopCount);
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(musicVolume);
            this.player.start();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        // Does nothing when no track is playing; clearing the field makes a second stop do nothing
        // as well.
        if(this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
