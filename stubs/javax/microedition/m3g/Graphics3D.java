/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Binds an lcdui Graphics; clear fills it with the background's colour, render draws nothing. */
public class Graphics3D {
    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;

    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics)target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }

    public void resetLights() {
    }
}
