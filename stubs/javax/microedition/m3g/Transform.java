/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

/** Only cameras and render calls take transforms, and nothing is rendered, so none is kept. */
public class Transform {
    public void setIdentity() {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
