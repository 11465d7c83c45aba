/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core.listener;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.ImageView;

/**
 * A listener to extend for the callbacks needed; by default a failure is only logged.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {

    private static final Logger log = Logger.getLogger(SimpleImageLoadingListener.class.getName());

    @Override
    public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) {
        // The library's version does nothing here; this one logs at FINE.
        log.log(Level.FINE, "Can't load image " + imageUri + ": " + failReason.getType(), failReason.getCause());
    }
}
