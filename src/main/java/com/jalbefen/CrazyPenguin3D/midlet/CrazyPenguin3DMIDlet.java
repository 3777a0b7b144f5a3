/*
 * Builds the game canvas, restores the saved language and keeps `instance` pointing at the running
 * MIDlet. On first start it shows the canvas, starts a repaint timer and loads the high scores; on
 * destroy it saves the sound and language settings, stops the music and cancels the timer.
 * Settings live in three record stores, "Lan", "Rec" and "Sound", each holding one record of UTF
 * strings. Each save deletes its store and adds one record, which the matching load reads back as
 * record 1.
 */
package com.jalbefen.CrazyPenguin3D.midlet;

import app.penguin.game.PenguinCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class CrazyPenguin3DMIDlet extends MIDlet {
    
    PenguinCanvas canvas = null;
    /**
     * Created once by startApp on the first start, and cancelled in destroyApp.
     */
    Timer timer = null;
    
    public CrazyPenguin3DMIDlet() {
        // Assigned before the canvas is built. It stays set until exit clears it;
        // PlayerRetryThread and SoundPlayer.resume stop trying to start playback once it is null.
        instance = this;
        
        canvas = new PenguinCanvas(this);

        // loadLanguage returns false and sets languageIndex to 0 when nothing can be read, so the
        // canvas refreshes its language when nothing was restored or the restored index is 0.
        if (!loadLanguage() || canvas.languageIndex == 0) {
            canvas.refreshLanguage();
        }
    }
    
    public final void destroyApp(boolean unconditional) {
        saveSound();
        saveLanguage();
        canvas.soundPlayer.stop();

        // Ends the repaint timer that startApp made.
        if (timer != null) {
            timer.cancel();
        }
    }

    public final String getLanguage() {
        return getAppProperty("Default-Language");
    }

    public final boolean loadLanguage() {
        boolean res = true;
        RecordStore rs = null;
        DataInputStream in = null;
        ByteArrayInputStream stream = null;
        String tmptxt = "";

        try {
            // With createIfNecessary false, a missing store throws rather than being made, so a
            // first run ends in the catch with res false.
            rs = RecordStore.openRecordStore("Lan", false);
            if (rs == null) {
                res = false;
            } else {
                // Record 1 holds the index as one UTF string; for example "2" sets both
                // languageIndex and appliedLanguage to 2.
                stream = new ByteArrayInputStream(rs.getRecord(1));
                in = new DataInputStream(stream);
                tmptxt = in.readUTF();
                canvas.languageIndex = Integer.parseInt(tmptxt);
                canvas.appliedLanguage = Integer.parseInt(tmptxt);
            }
        } catch (Exception ex) {
            res = false;
            canvas.languageIndex = 0;
        } finally {
            try {
                rs.closeRecordStore();
                stream.close();
                in.close();
            } catch (Exception ex2) {}
            stream = null;
            in = null;
            rs = null;
        }
        return res;
    }

    public final boolean loadScores() {
        boolean result = true;
        RecordStore myRecord = null;
        try {
            myRecord = RecordStore.openRecordStore("Rec", false);
            if (myRecord != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(myRecord.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                String k = "";
                // Reads the five strings in the order saveScores wrote them. A shorter record
                // throws EOFException, returning false, with the scores read so far already
                // stored.
                for (int i = 0; i < 5; i++) {
                    k = dis.readUTF();
                    canvas.highScores[i] = Integer.parseInt(k);
                }

                bais.close();
                dis.close();

                myRecord.closeRecordStore();

                myRecord = null;
                bais = null;
                dis = null;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
            try {
                myRecord.closeRecordStore();
            } catch (Exception ex2) {}
        }
        return result;
    }

    public final boolean loadSound() {
        boolean result = true;
        RecordStore myRecord = null;
        try {
            myRecord = RecordStore.openRecordStore("Sound", false);
            if (myRecord != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(myRecord.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                // A stored "0" disables sound and any other number enables it. A non-number throws
                // NumberFormatException, leaving enabled unchanged and returning false.
                if (Integer.parseInt(dis.readUTF()) == 0) {
                    canvas.soundPlayer.enabled = false;
                } else {
                    canvas.soundPlayer.enabled = true;
                }

                bais.close();
                dis.close();
                myRecord.closeRecordStore();

                myRecord = null;
                bais = null;
                dis = null;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
            try {
                myRecord.closeRecordStore();
            } catch (Exception ex2) {}
        }
        return result;
    }

    public final void pauseApp() {
        // Only flags the canvas. The next startApp clears the flag instead of creating a second
        // timer or reloading scores.
        canvas.setTransitioning(true);
    }

    public static final void exit() {
        // destroyApp runs first so settings are saved and the timer cancelled before the platform
        // is told the MIDlet is gone.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private void saveLanguage() {
    	try {
            // Deleting the old store first means the single addRecord below lands in a fresh store
            // as record 1, the id loadLanguage reads. A missing store just throws here and is
            // ignored.
            RecordStore.deleteRecordStore("Lan");
    	} catch (RecordStoreException ex) {}

        try {
            RecordStore db = RecordStore.openRecordStore("Lan", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteStream);

            try {
                // The index is stored as text; for example languageIndex 2 becomes the UTF string
                // "2".
                outputStream.writeUTF(new StringBuffer().append(canvas.languageIndex).toString());

                // writeUTF always writes at least its two-byte length, so after a successful write
                // the size is never zero.
                if (byteStream.size() != 0) {
                    byte[] record = byteStream.toByteArray();
                    try {
                        db.addRecord(record, 0, record.length);
                    } catch (RecordStoreFullException ex) {}
                }

                byteStream.close();
                outputStream.close();
            } catch (Exception ex) {
            } finally {
                db.closeRecordStore();
            }
        } catch (RecordStoreException e) {}
    }

    /**
     * Uses the same delete-then-add layout as the other saves, but reports a failure to open, a
     * full store or a write error by returning false.
     */
    public final boolean saveScores() {
        boolean result = true;

        try {
            RecordStore.deleteRecordStore("Rec");
        } catch (RecordStoreException ex2) {
        }

        try {
            RecordStore db = RecordStore.openRecordStore("Rec", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteStream);

            try {
                for (int i = 0; i < 5; i++) {
                    outputStream.writeUTF(Integer.toString(canvas.highScores[i]));
                }

                if (byteStream.size() != 0) {
                    byte[] record = byteStream.toByteArray();

                    try {
                        db.addRecord(record, 0, record.length);
                    } catch (RecordStoreFullException ex) {
                        result = false;
                    }
                } else {
                    result = false;
                }

                byteStream.close();
                outputStream.close();
            } catch (Exception ex) {
                result = false;
            } finally {
                db.closeRecordStore();
            }
        } catch (RecordStoreException ex1) {
            result = false;
        }

        return result;
    }

    private void saveSound() {
        try {
            RecordStore.deleteRecordStore("Sound");
        } catch (RecordStoreException ex1) {}

        try {
            RecordStore db = RecordStore.openRecordStore("Sound", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteStream);

            try {
                // Stored as "1" or "0", the form loadSound tests against zero.
                outputStream.writeUTF(canvas.soundPlayer.enabled ? "1" : "0");

                if (byteStream.size() != 0) {
                    byte[] record = byteStream.toByteArray();

                    try {
                        db.addRecord(record, 0, record.length);
                    } catch (RecordStoreFullException ex) {
                    }
                }

                byteStream.close();
                outputStream.close();
            } catch (Exception ex) {
            } finally {
                db.closeRecordStore();
            }
        } catch (RecordStoreException e) {}
    }

    public final void startApp() {
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }

        // A resume after pauseApp only clears the transitioning flag. Timer and scores are set up
        // only on the first start, when timer is still null.
        if (canvas.isTransitioning()) {
            canvas.setTransitioning(false);
        } else if (timer == null) {

            timer = new Timer();
            // Repaints start at once and then repeat every 100 ms, on the timer's own thread.
            timer.schedule(new RepaintTask(this), 0, 100);

            // When the "Rec" store is missing or unreadable, all five high scores are reset to 0.
            if (!loadScores()) {
                for (int i = 0; i < 5; i++) {
                    canvas.highScores[i] = 0;
                }
            }
        }
    }

    /**
     * Set by the constructor and cleared by exit; other classes read it to tell whether the MIDlet
     * is still running.
     */
    public static CrazyPenguin3DMIDlet instance;
}
