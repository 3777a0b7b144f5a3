/*
 * Stand-in for the phone's M3G 3D API (JSR-184, javax.microedition.m3g), which no registry serves.
 * It keeps the scene state the game reads back and renders nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int REPEAT = 33;

    private int color;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    /** As in M3G, a new image resets the crop rectangle to the whole image. */
    public void setImage(Image2D image) {
        if (image != null) {
            setCrop(0, 0, image.getWidth(), image.getHeight());
        }
    }

    /** Only a renderer reads the image modes, so they are not kept. */
    public void setImageMode(int modeX, int modeY) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }
}
