/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

public class World extends Group {
    private Background background;

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    /** Searches the scene tree, then the background. */
    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        if (found == null && background != null) {
            found = background.find(userID);
        }
        return found;
    }
}
