/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core.listener;

import com.nostra13.universalimageloader.core.assist.FailReason;

import javafx.scene.image.ImageView;

/**
 * Told on the JavaFX application thread when an image can't be shown.
 */
public interface ImageLoadingListener {

    /**
     * The library's listener also reports start, completion and cancellation.
     */
    void onLoadingFailed(String imageUri, ImageView view, FailReason failReason);
}
