/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.cache.disc.naming;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names cache files by the MD5 of the image URI, as 32 lower-case hex digits.
 */
public class Md5FileNameGenerator {

    public String generate(String imageUri) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(imageUri.getBytes(StandardCharsets.UTF_8))) {
                // Writes hex digits, where the library's generator writes the MD5 as a base-36
                // number, so file names differ.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
