/*
 * A mutable width and height pair whose toString gives text like "640x480".
 */
package util;

/**
 * Width and height of a camera preview or frame, in pixels.
 */
public class PreviewSize {
    public int width;
    public int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
