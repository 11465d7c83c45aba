/*
 * Turns text into a Base64 string and back with AES-GCM: encrypt adds a fresh random IV to every
 * value, while decryptSafe returns its input for anything that fails to decode, authenticate or
 * decrypt. The static byte-level encrypt and decrypt are shared with LibraryKeyItem, which uses
 * them to wrap the library key itself.
 */
package com.ixvara.mementofx.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text values of one library with its AES key. An encrypted value is
 * Base64 of a random 12-byte IV followed by the AES-GCM cipher text of the UTF-8 text.
 */
public class CryptoHelper {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * One generator is shared by all instances for the IVs.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Null while the library password has not been entered; encrypting then fails, so no text is
     * stored unencrypted.
     */
    private final SecretKeySpec key;

    public CryptoHelper(byte[] key) {
        // The key length picks the AES variant; a length AES does not accept fails only later, in
        // cipher.init, and is reported as a CryptoHelperException.
        this.key = key == null ? null : new SecretKeySpec(key, "AES");
    }

    /**
     * A null text stays null.
     */
    public String encrypt(String text) throws CryptoHelperException {
        if (text == null) {
            return null;
        }
        if (key == null) {
            throw new CryptoHelperException("The library key is locked: the library password has not been entered");
        }
        // Each call draws a new IV, so the same text gives a different value every time and
        // encrypted values can't be compared for equality. For example, "abc" gives 12 IV bytes, 3
        // cipher bytes and a 16-byte tag: 31 bytes, or 44 Base64 characters.
        return Base64.getEncoder().encodeToString(encrypt(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the value unchanged when it can't be decrypted, e.g. text stored before the library
     * was encrypted, or any value while the key is locked.
     */
    public String decryptSafe(String value) {
        if (value == null || key == null) {
            return value;
        }
        try {
            return new String(decrypt(key, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (CryptoHelperException | IllegalArgumentException e) {
            return value;
        }
    }

    static byte[] encrypt(SecretKeySpec key, byte[] data) throws CryptoHelperException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new CryptoHelperException("Can't encrypt", e);
        }
    }

    static byte[] decrypt(SecretKeySpec key, byte[] data) throws CryptoHelperException {
        if (data.length <= IV_LENGTH) {
            throw new CryptoHelperException("Not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CryptoHelperException("Can't decrypt", e);
        }
    }
}
