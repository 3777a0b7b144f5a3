package com.jalbefen.CrazyPenguin3D.midlet;

import java.util.TimerTask;

/**
 * Runs on the Timer thread. repaint() only requests a paint, and drawing happens later on the UI
 * thread.
 */
class RepaintTask extends TimerTask {

    /** The owning MIDlet. */
    private final CrazyPenguin3DMIDlet midlet;

    /**
     * Constructor.
     * 
     * @param midlet The MIDlet whose canvas this TimerTask will be repainting.
     */
    RepaintTask(CrazyPenguin3DMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Calls the MIDlet's canvas repaint method. */
    public final void run() {
        if (midlet.canvas != null) {
            midlet.canvas.repaint();
        }
    }
}
