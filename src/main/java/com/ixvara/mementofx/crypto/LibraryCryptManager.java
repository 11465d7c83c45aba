/*
 * Keeps one CryptoHelper per library UUID in a single shared map, so the rest of the program finds
 * a library's encryptor by its UUID alone.
 */
package com.ixvara.mementofx.crypto;

import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The encryptors of the encrypted libraries in use, by library UUID.
 */
public enum LibraryCryptManager {

    INSTANCE;

    /**
     * A concurrent map, so it may be used from several threads; it takes no null keys, so a
     * library with a null UUID can't be added.
     */
    private final Map<String, CryptoHelper> encryptors = new ConcurrentHashMap<>();

    /**
     * Installs an encryptor built from the library's key, replacing any earlier one. While the key
     * is still locked the encryptor refuses to encrypt.
     */
    public void setEncryptor(LocalLibrary library) {
        encryptors.put(library.getUuid(), new CryptoHelper(library.getLibKey().getLibraryKey()));
    }

    public void removeEncryptor(String libUUID) {
        encryptors.remove(libUUID);
    }

    /**
     * Null when the library has no encryptor, meaning its values are stored as plain text.
     */
    public CryptoHelper getEncryptor(String libUUID) {
        return encryptors.get(libUUID);
    }
}
