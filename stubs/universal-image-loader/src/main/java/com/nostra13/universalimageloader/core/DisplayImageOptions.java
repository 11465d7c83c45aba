/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core;

import javafx.scene.image.Image;

/**
 * How ImageLoader shows an image: stand-in images for an empty URI and for a failure, and whether
 * images are kept in memory and downloads on disk. Made with the Builder.
 */
public class DisplayImageOptions {

    private final Image imageForEmptyUri;
    private final Image imageOnFail;
    private final boolean cacheInMemory;
    private final boolean cacheOnDisk;

    private DisplayImageOptions(Builder builder) {
        imageForEmptyUri = builder.imageForEmptyUri;
        imageOnFail = builder.imageOnFail;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
    }

    /**
     * Null leaves the view empty for an empty URI.
     */
    public Image getImageForEmptyUri() {
        return imageForEmptyUri;
    }

    /**
     * Null leaves the view as it is when loading fails.
     */
    public Image getImageOnFail() {
        return imageOnFail;
    }

    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    /**
     * Everything is off until set.
     */
    public static class Builder {
        private Image imageForEmptyUri;
        private Image imageOnFail;
        private boolean cacheInMemory = false;
        private boolean cacheOnDisk = false;

        /**
         * Takes a JavaFX Image, where the library takes a drawable resource id or Drawable; the
         * library's Builder also has many options absent here, such as a delay before loading and
         * decoding settings.
         */
        public Builder showImageForEmptyUri(Image image) {
            imageForEmptyUri = image;
            return this;
        }

        public Builder showImageOnFail(Image image) {
            imageOnFail = image;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
