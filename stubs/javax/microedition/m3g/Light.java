/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

/** Nothing is lit, so the mode is not kept. */
public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int OMNI = 130;

    public void setMode(int mode) {
    }
}
