package com.jalbefen.CrazyPenguin3D.midlet;

import java.util.TimerTask;

/**
 * Runs on the Timer thread. repaint() only requests a paint, and drawing happens later on the UI
 * thread.
 */
class RepaintTask extends TimerTask {

    /** Wraps - Points to - the owning MIDlet. */
    private final CrazyPenguin3DMIDlet _this;

    /**
     * Constructor.
     * 
     * @param game The MIDlet whose canvas this TimerTask will be repainting.
     */
    RepaintTask(CrazyPenguin3DMIDlet game) {
        this._this = game;
    }

    /** Calls the MIDlet's canvas repaint method. */
    public final void run() {
        if (_this.canvas != null) {
            _this.canvas.repaint();
        }
    }
}
