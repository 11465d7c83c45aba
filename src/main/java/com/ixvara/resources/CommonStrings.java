/*
 * Reads one localized string per call from the strings.strings bundle, for the locale that
 * LanguageManager reports.
 */
package com.ixvara.resources;

import com.ixvara.mementofx.resources.LanguageManager;

import java.util.ResourceBundle;

/**
 * The program's strings, the same bundle that the views load for their %keys, in the language the
 * user picked.
 */
public class CommonStrings {

    public static final String BUNDLE_NAME = "strings.strings";

    /**
     * ResourceBundle caches loaded bundles, so repeated calls are cheap; a missing key throws
     * MissingResourceException.
     */
    public static String getString(String key) {
        // No fallback to the system language's bundle, so English stays English on any system.
        return ResourceBundle.getBundle(BUNDLE_NAME, LanguageManager.GET.getLangLocale(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)).getString(key);
    }

}
