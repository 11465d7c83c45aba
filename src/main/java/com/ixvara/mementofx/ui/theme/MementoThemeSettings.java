/*
 * Immutable holder: both values are fixed in the constructor, never checked, and returned as given
 * by the two getters.
 */
package com.ixvara.mementofx.ui.theme;

/**
 * The user's look settings: the theme and an optional font family (null means the theme's own
 * font).
 */
public class MementoThemeSettings {

    private final MementoTheme theme;
    private final String fontFamily;

    public MementoThemeSettings(MementoTheme theme, String fontFamily) {
        this.theme = theme;
        this.fontFamily = fontFamily;
    }

    public MementoTheme getTheme() {
        return theme;
    }

    public String getFontFamily() {
        return fontFamily;
    }
}
