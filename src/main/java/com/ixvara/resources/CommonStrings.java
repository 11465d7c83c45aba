package com.ixvara.resources;

import java.util.ResourceBundle;

/**
 * The program's strings, the same bundle that the views load for their %keys.
 */
public class CommonStrings {

    public static final String BUNDLE_NAME = "strings.strings";

    public static String getString(String key) {
        return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
    }

}
