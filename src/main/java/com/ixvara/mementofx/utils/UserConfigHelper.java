/*
 * Gives typed access to a Properties object of user settings. Getters read a key and fall back to
 * a default when it is missing. Each setter writes its key and then calls save, which writes the
 * whole Properties set to config.properties in the application directory. The Properties object is
 * held by reference, so changes made here are visible to anyone else holding it.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.text.Font;

import org.apache.commons.lang.BooleanUtils;

public class UserConfigHelper {
    public static final String CONFIG_ENTRY_SAVE_CHECK_UNIQUE = "entry_save_check_unique";
    public static final String CONFIG_LOG_LEVEL = "log_level";

    private final static Logger log = Logger.getLogger(UserConfigHelper.class.getName());

    Properties userConfig;

    public UserConfigHelper(Properties userConfig) {
        this.userConfig = userConfig;
    }

    public boolean isBetaChannel() {
        // BooleanUtils.toBoolean also treats "on" and "yes", in any letter case, as true; a
        // missing key counts as false.
        return BooleanUtils.toBoolean(userConfig.getProperty("update_beta_channel", "false"));
    }

    public void setBetaChannel(boolean value) {
        userConfig.setProperty("update_beta_channel", BooleanUtils.toStringTrueFalse(value));
        save();
    }

    public boolean isSaveEntryCheckUnique() {
        // This check is stricter: only the exact text "true" counts as true, so "TRUE" or "yes"
        // gives false, while a missing key gives true.
        return "true".equals(userConfig.getProperty(CONFIG_ENTRY_SAVE_CHECK_UNIQUE, "true"));
    }

    public MementoThemeSettings getTheme() {
        MementoTheme theme = MementoTheme.BOOTSTRAP;
        // A stored name that matches no MementoTheme constant is ignored and BOOTSTRAP is used;
        // the font is null when no font has been saved.
        try {
            theme = MementoTheme.valueOf(userConfig.getProperty("theme", MementoTheme.BOOTSTRAP.name()));
        } catch (IllegalArgumentException e) { //ignore
        }
        return new MementoThemeSettings(theme, userConfig.getProperty("theme_font", null));
    }

    public void setTheme(MementoTheme theme) {
        userConfig.setProperty("theme", theme.name());
        save();
    }

    public void setThemeFont(Font font) {
        // Only the family name is stored; the font's size and style are not kept.
        userConfig.setProperty("theme_font", font.getFamily());
        save();
    }

    /**
     * store rewrites the whole file. An IOException is only logged as a warning, so the in-memory
     * value stays changed even when the file was not written.
     */
    public void save() {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        try (FileOutputStream os = new FileOutputStream(configFile)) {
            userConfig.store(os, null);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save user config to " + configFile.getPath(), e);
        }
    }
}
