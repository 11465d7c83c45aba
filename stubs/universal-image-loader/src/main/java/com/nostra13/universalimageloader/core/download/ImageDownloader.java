/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Opens the data of an image URI.
 */
public interface ImageDownloader {

    /**
     * extra is free for the caller and may be null.
     */
    InputStream getStream(String imageUri, Object extra) throws IOException;

    /**
     * The URI schemes images are read from. UNKNOWN covers everything else, including plain file
     * paths without a scheme.
     */
    enum Scheme {
        HTTP("http"), HTTPS("https"), FILE("file"), UNKNOWN("");

        private final String scheme;

        Scheme(String scheme) {
            this.scheme = scheme;
        }

        /**
         * The scheme is the part before the first ':', ignoring case, so "file:/a.jpg" and
         * "file:///a.jpg" are both FILE.
         */
        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme s : values()) {
                    if (s != UNKNOWN && uri.toLowerCase(Locale.ROOT).startsWith(s.scheme + ":")) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        /**
         * "path" becomes "scheme://path", e.g. FILE.wrap("/tmp/a.jpg") is "file:///tmp/a.jpg".
         */
        public String wrap(String path) {
            return scheme + "://" + path;
        }

        /**
         * The reverse of wrap. For FILE the result is a file system path: "file:///tmp/a.jpg" and
         * "file:/tmp/a.jpg" give "/tmp/a.jpg", and "file:/C:/a.jpg" gives "C:/a.jpg".
         */
        public String crop(String uri) {
            String rest = uri.substring(scheme.length() + 1);
            if (rest.startsWith("//")) {
                rest = rest.substring(2);
            }
            if (this == FILE && rest.matches("^/[A-Za-z]:.*")) {
                rest = rest.substring(1);
            }
            return rest;
        }
    }
}
