/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core.assist;

/**
 * Why an image could not be shown.
 */
public class FailReason {

    /**
     * Lacks the library's NETWORK_DENIED and OUT_OF_MEMORY types.
     */
    public enum FailType {
        /** The image could not be read: missing file, network or HTTP error. */
        IO_ERROR,
        /** The data was read but is not an image JavaFX can decode. */
        DECODING_ERROR,
        /** Any other failure. */
        UNKNOWN
    }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }
}
