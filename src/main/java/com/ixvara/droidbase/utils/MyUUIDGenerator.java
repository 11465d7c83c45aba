/*
 * Returns a random version 4 UUID in its 36-character hyphenated text form.
 */
package com.ixvara.droidbase.utils;

import java.util.UUID;

/**
 * Generates the identifiers of libraries, fields, filters and other stored objects.
 */
public class MyUUIDGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
