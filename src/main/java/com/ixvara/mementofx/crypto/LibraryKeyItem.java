/*
 * Parses and builds the colon-separated key string of an encrypted library, derives the password
 * key and its stored hash with SHA-256, and unwraps the library key with CryptoHelper's static
 * decrypt. A fresh item holds only the hash and the wrapped key. An item made from the string that
 * getLibraryKeyDecrypted returns also holds the plain key, which getLibraryKey hands to
 * LibraryCryptManager.
 */
package com.ixvara.mementofx.crypto;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key of an encrypted library, stored with the library.
 * <p>
 * The key string the server sends is "passHash:encryptedKey": passHash is createPassHash of the
 * library password, encryptedKey is Base64 of the library key encrypted (CryptoHelper format,
 * AES-GCM) with SHA-256 of the UTF-8 password. Once the password is entered,
 * getLibraryKeyDecrypted returns "passHash:encryptedKey:libraryKey", libraryKey being Base64 of the
 * plain key; an item made from that string can encrypt and decrypt.
 */
public class LibraryKeyItem implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Base64 and hex text never contain a colon, so splitting on it is unambiguous.
     */
    private static final String SEPARATOR = ":";

    private String mPassHash;
    private String mEncryptedKey;
    /**
     * Base64 of the plain library key; null until the password has been entered.
     */
    private String mLibraryKey;

    private LibraryKeyItem(String passHash, String encryptedKey, String libraryKey) {
        mPassHash = passHash;
        mEncryptedKey = encryptedKey;
        mLibraryKey = libraryKey;
    }

    public static LibraryKeyItem create(String key) {
        String[] parts = key.split(SEPARATOR);
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a library key");
        }
        // A third part is taken as the plain key; any parts after it are ignored.
        return new LibraryKeyItem(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
    }

    /**
     * Lower-case hex SHA-256 of the password key (itself SHA-256 of the UTF-8 password), so the
     * stored hash does not reveal the key that unlocks the library key.
     */
    public static String createPassHash(String pass) {
        StringBuilder hex = new StringBuilder();
        // The password key is 32 bytes, and its hash is printed as two hex digits per byte, giving
        // 64 characters.
        for (byte b : sha256(passKey(pass))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * True once the password has been entered and the library key is available.
     */
    public boolean isRightCurrentPass() {
        // Only checks that a plain key is held; the key itself is not checked against the hash.
        return mLibraryKey != null;
    }

    public String getPassHash() {
        return mPassHash;
    }

    /**
     * The key string with the plain library key added, for create(). The password must be the one
     * whose hash is getPassHash(); a wrong one throws IllegalArgumentException.
     */
    public String getLibraryKeyDecrypted(String pass) {
        try {
            // A wrong password gives a different AES key, so the GCM tag check fails and
            // CryptoHelper throws. Stored text that isn't Base64 makes the decoder throw
            // IllegalArgumentException directly.
            byte[] libraryKey = CryptoHelper.decrypt(new SecretKeySpec(passKey(pass), "AES"), Base64.getDecoder().decode(mEncryptedKey));
            return mPassHash + SEPARATOR + mEncryptedKey + SEPARATOR + Base64.getEncoder().encodeToString(libraryKey);
        } catch (CryptoHelperException e) {
            throw new IllegalArgumentException("Wrong library password", e);
        }
    }

    /**
     * The plain library key, or null while the password has not been entered.
     */
    byte[] getLibraryKey() {
        return mLibraryKey == null ? null : Base64.getDecoder().decode(mLibraryKey);
    }

    private static byte[] passKey(String pass) {
        return sha256(pass.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this case is not expected and is thrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
