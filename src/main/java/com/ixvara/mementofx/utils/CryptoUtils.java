/*
 * Symmetric encryption of text into a Base64 string and back; encryptAES and decryptAES must get
 * the same secret, which key() turns into the AES key both use.
 */
package com.ixvara.mementofx.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the secret's UTF-8 bytes as the key (16, 24 or 32 bytes). The result is Base64 of a
 * random 12-byte IV followed by the AES-GCM cipher text.
 */
public class CryptoUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    public static String encryptAES(String secret, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call makes the same text and secret give a different result
            // each time, and the IV travels in front of the cipher text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // GCM appends the 128-bit tag, so a 5-byte text yields 12 + 5 + 16 = 33 bytes, which
            // is 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't encrypt", e);
        }
    }

    /**
     * A value that was not made by encryptAES with the same secret throws IllegalStateException.
     */
    public static String decryptAES(String secret, String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV and the rest is cipher text plus tag; a changed
            // byte or a different secret fails the tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Can't decrypt", e);
        }
    }

    private static SecretKeySpec key(String secret) {
        // A secret of any length other than 16, 24 or 32 UTF-8 bytes makes cipher.init throw,
        // reported as IllegalStateException.
        return new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
