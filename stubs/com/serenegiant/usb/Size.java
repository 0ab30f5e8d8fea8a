// Stand-in for the UVC camera library, which can't be had here: see README.md.
package com.serenegiant.usb;

/**
 * A preview size that the camera offers.
 */
public class Size {
    /**
     * The library's Size also holds format, index and frame rates; this one keeps only width and
     * height.
     */
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
