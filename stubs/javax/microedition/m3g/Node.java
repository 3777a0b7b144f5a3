/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }
}
