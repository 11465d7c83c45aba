/*
 * Splits paths into a name and an extension by finding the last separator and the last dot after
 * it; both extension helpers share indexOfExtension.
 */
package com.ixvara.droidbase.utils;

/**
 * File name helpers that accept both '/' and '\' as separators.
 */
public class FilenameUtils {

    private static int indexOfLastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private static int indexOfExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last separator belongs to a directory: in "a.b/c" the dot at index 1
        // comes before the separator at 3, so there is no extension.
        return dot > indexOfLastSeparator(path) ? dot : -1;
    }

    /**
     * The part after the last separator: "a/b/c.txt" gives "c.txt". Null gives null.
     */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        // With no separator the index is -1, and the whole path is returned.
        return path.substring(indexOfLastSeparator(path) + 1);
    }

    /**
     * The text after the last dot of the name, or "" when the name has no dot.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = indexOfExtension(path);
        // A trailing dot, as in "file.", gives "".
        return dot == -1 ? "" : path.substring(dot + 1);
    }

    /**
     * The path without the last dot of the name and what follows it.
     */
    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = indexOfExtension(path);
        return dot == -1 ? path : path.substring(0, dot);
    }
}
