/*
 * Computes MD5 checksums of files through a shared, stateless instance. md5sum streams the file
 * into a MessageDigest, and toHex renders the 16-byte digest as 32 lowercase hex characters.
 */
package com.ixvara.droidbase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums as lowercase hex strings.
 */
public class MD5 {
    private static final MD5 instance = new MD5();

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static MD5 getInstance() {
        return instance;
    }

    /**
     * Reads the whole file; an unreadable file throws UncheckedIOException.
     */
    public String md5sum(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // A new digest on every call keeps concurrent calls independent. Java platforms are
            // required to provide MD5, so its absence is reported as IllegalStateException.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xA5 is -91, >> 4 gives -6, and & 0x0f leaves
            // 10, so the pair of characters is "a5".
            result[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            result[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(result);
    }
}
