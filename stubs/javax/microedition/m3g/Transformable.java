/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

/** Keeps the translation; orientation only matters to a renderer, so rotations are not kept. */
public abstract class Transformable extends Object3D {
    private float[] translation = new float[3];

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void preRotate(float angle, float ax, float ay, float az) {
    }
}
