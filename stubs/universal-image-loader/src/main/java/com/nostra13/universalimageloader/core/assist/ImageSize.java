/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core.assist;

/**
 * The box an image is scaled to fit, keeping its ratio. A 0 side is not limited, so (766, 0)
 * asks for an image 766 pixels wide.
 */
public class ImageSize {

    private final int width;
    private final int height;

    /**
     * Lacks the library's scaling helpers, such as scaleDown and scale.
     */
    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
