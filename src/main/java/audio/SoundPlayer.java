package audio;

import app.penguin.game.PenguinCanvas;
import com.jalbefen.CrazyPenguin3D.midlet.CrazyPenguin3DMIDlet;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds at most one Player at a time, chosen by index into soundFiles. It listens to its own
 * players to track whether the audio device is available.
 */
public class SoundPlayer implements PlayerListener {

    /** The underlying Player object. */
    public Player player = null;

    /**
     * Stays -1 until the first play() completes. It is updated only after volume and resume
     * succeed.
     */
    public int currentIndex;

    /**
     * Set true when a player loads and on DEVICE_AVAILABLE, and false on DEVICE_UNAVAILABLE. Start
     * attempts are skipped while it is false.
     */
    private boolean available;

    String[] soundFiles = null;

    public boolean enabled = true;

    public PlayerRetryThread retryThread;

    public boolean createOnPlay = true;

    /**
     * Creates a new SoundPlayer
     * 
     * @param sounds The sound file names, relative to /com/sound/.
     */
    public SoundPlayer(String[] sounds) {
        currentIndex = -1;

        soundFiles = sounds;
    }

    /**
     * Whether this SoundPlayer's underlying sound player is available or not.
     * 
     * @param soundPlayer The SoundPlayer to check.
     * @return Whether this SoundPlayer's underlying sound player is available or not.
     */
    static final boolean isAvailable(SoundPlayer soundPlayer) {
        return soundPlayer.available;
    }

    /**
     * Creates the underlying Player sound player from the specified MIDI file.
     * 
     * @param source The file to create a sound player of.
     * @param loop Whether the sound should loop indefinitely.
     * @return The created Player object if the specified sound file could be read and decoded correctly,
     *         <code>null</code> otherwise.
     */
    private Player loadPlayer(String source, boolean loop) {
        Player createdPlayer = null;

        try {
            // realize then prefetch leaves the player PREFETCHED, one of the two states resume()
            // will start from.
            createdPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(source), "audio/midi");
            createdPlayer.realize();
            createdPlayer.prefetch();

            if (createdPlayer != null) {
                createdPlayer.addPlayerListener(this);

                if (loop) {
                    // A loop count of -1 repeats the sound indefinitely.
                    createdPlayer.setLoopCount(-1);
                }
            }

            available = true;
            return createdPlayer;
        }
        catch (IOException ex) {
            PenguinCanvas.lastMessage = "io:" + ex.getMessage();
        }
        catch (MediaException ex) {
            PenguinCanvas.lastMessage = "md:" + ex.getMessage();
        }
        catch (Exception ex) {
            PenguinCanvas.lastMessage = "playSound:" + ex.getMessage();
        }

        // Reached only on failure. A player created before realize/prefetch threw is closed so its
        // resources are released.
        if (createdPlayer != null) {
            createdPlayer.close();
        }

        return null;
    }

    /**
     * Starts this sound player.
     */
    public final void play(int idx, boolean loop) {
        if (!enabled) {
            stop();
            return;
        }

        try {
            if (idx == currentIndex) {
                if (!loop)
                    return;
                if (player != null) {
                    if (player.getState() == Player.STARTED)
                        return;
                }
            }
        } catch (Exception ex) {
            PenguinCanvas.lastMessage = "68:" + ex.toString();
        }

        // The old player is closed before the next one is loaded, so only one Player is held.
        if (player != null) {
            player.close();
            player = null;
        }

        // Makes up to 3 loads, 500 ms apart, blocking the caller meanwhile. When all fail, the
        // music thread asks again on its next pass.
        for (int tries = 0; player == null && tries < 3; tries++) {
            player = loadPlayer("/com/sound/" + soundFiles[idx], loop);

            try {
                Thread.sleep(500);
            } catch (Exception ex) {}

            PenguinCanvas.lastMessage = "95";
        }

        if (player == null)
            return;

        try {
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            // 100 is the top of the VolumeControl level range of 0 to 100.
            vc.setLevel(100);

            resumeDefault();

            currentIndex = idx;
        } catch (Exception ex) {
            PenguinCanvas.lastMessage = "playSound:" + ex.getMessage();
        }
    }

    public final void playerUpdate(Player player,
                                       String eventType,
                                       Object eventData) {
        if(eventType == PlayerListener.DEVICE_UNAVAILABLE) {
            available = false;
        } else if(eventType == PlayerListener.DEVICE_AVAILABLE) {
            available = true;
            // Regaining the device makes up to 3 start attempts.
            resume(3);
        }
    }

    /**
     * With tries > 0, makes up to that many attempts and sleeps 500 ms after each MediaException.
     * It returns after the first start(). With tries <= 0, it makes one attempt and then leaves
     * further retries to PlayerRetryThread. Nothing is attempted while unavailable or after the
     * MIDlet has exited.
     */
    public final void resume(int tries) {
        if (!enabled) {
            stop();
            return;
        }

        try {
            if (player == null) {
                return;
            }

            if (tries > 0) {
                // If the player is in neither start-able state, for example already STARTED, each
                // pass does nothing and does not sleep.
                for (int i = 1; i <= tries; ++i) {
                    if (player != null && available &&
                        CrazyPenguin3DMIDlet.instance != null) {
                        try {
                            if (player.getState() == Player.PREFETCHED ||
                                player.getState() == Player.REALIZED) {
                                player.start();
                                return;
                            }
                        } catch (MediaException ex2) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {}
                        }
                    }
                }
            } else {
                if (player != null && available &&
                    CrazyPenguin3DMIDlet.instance != null) {
                    try {
                        if (player.getState() == Player.PREFETCHED ||
                            player.getState() == Player.REALIZED) {
                            player.start();
                            return;
                        }
                    } catch (MediaException ex1) {
                        // do nothing.
                    }

                    // The retry thread is created lazily and kept in this field, and made anew once
                    // it has ended, since a Thread starts only once.
                    if (retryThread == null || !retryThread.isAlive()) {
                        retryThread = new PlayerRetryThread(this);
                    }

                    retryThread.start();
                }
            }
        } catch (Exception ex) {
            PenguinCanvas.lastMessage = "resume:" + ex.toString();
        }
    }

    public final void resumeDefault() {
        resume(3);
    }

    /**
     * Stops without closing, so the player and currentIndex are kept and resume() can restart it.
     */
    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            PenguinCanvas.lastMessage = "stop:" + ex.getMessage();
        }
    }
}
