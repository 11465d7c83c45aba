/*
 * A checked exception, so every encrypt or decrypt caller must handle the failure; the cause keeps
 * the underlying security error.
 */
package com.ixvara.mementofx.crypto;

/**
 * Encryption or decryption of a field value failed.
 */
public class CryptoHelperException extends Exception {

    public CryptoHelperException(String message) {
        super(message);
    }

    public CryptoHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
