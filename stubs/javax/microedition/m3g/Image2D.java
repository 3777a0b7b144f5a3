/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps the size of the lcdui Image it is made from. */
public class Image2D extends Object3D {
    public static final int RGB = 99;

    private int width;
    private int height;

    public Image2D(int format, Object image) {
        width = ((Image)image).getWidth();
        height = ((Image)image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
