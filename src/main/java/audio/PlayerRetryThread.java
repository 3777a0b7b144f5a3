package audio;

import com.jalbefen.CrazyPenguin3D.midlet.CrazyPenguin3DMIDlet;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class PlayerRetryThread extends Thread {

    /** The SoundPlayer whose player this thread starts. */
    private final SoundPlayer owner;

    /**
     * Constructor.
     * 
     * @param soundPlayer The SoundPlayer this Thread will be trying to play.
     */
    PlayerRetryThread(SoundPlayer soundPlayer) {
        owner = soundPlayer;
    }

    /** Keeps trying to start SoundPlayer's underlying sound Player while the MIDlet is alive. */
    public final void run() {
        // Exits when the MIDlet instance is cleared, or after one pass without a MediaException. A
        // MediaException from start() waits 500 ms and tries again.
        do {
            if (CrazyPenguin3DMIDlet.instance == null) {
                break;
            }

            try {
                if (owner.player != null && SoundPlayer.isAvailable(owner)
                        && (owner.player.getState() == Player.PREFETCHED
                                || owner.player.getState() == Player.REALIZED)) {
                    owner.player.start();
                }

                // Ends the thread even when start() was skipped because the player was missing,
                // unavailable or not REALIZED/PREFETCHED.
                break;
            }
            catch (MediaException ex) {
                try {
                    sleep(500);
                }
                catch (Exception ex1) {
                    // do nothing.
                }
            }
            catch (Exception ex) {
                // do nothing.
            }
        } while (true);
    }
}
