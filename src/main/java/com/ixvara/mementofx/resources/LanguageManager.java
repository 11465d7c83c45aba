/*
 * Decides which interface language to use and which ones to offer. getLanguages builds the list
 * once by checking the classpath for a bundle for each ISO language. getLangLocale matches the
 * language code saved in the user config, or the system language, against that list. selectLang
 * writes the code back and saves the config.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.mementofx.MementoApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The interface language. The choice is kept in the user config under "lang", so it is known
 * before the database is open. The offered languages are English plus every language that has a
 * strings/strings_&lt;lang&gt;.properties bundle on the classpath.
 */
public enum LanguageManager {
    /**
     * The single instance that holds the cached language list.
     */
    GET;

    private static final String CONFIG_LANG = "lang";

    /**
     * Stays null until getLanguages first runs, and is never rebuilt after that.
     */
    private Locale[] languages;

    /**
     * The selected language, or the system language when it has a bundle, otherwise English.
     */
    public Locale getLangLocale() {
        String lang = MementoApp.app.getUserConfig().getProperty(CONFIG_LANG);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        // Locales match by language code only. A saved code with no bundle falls back to English,
        // for example "xx" gives English.
        for (Locale locale : getLanguages()) {
            if (locale.getLanguage().equals(lang)) {
                return locale;
            }
        }
        return Locale.ENGLISH;
    }

    /**
     * The method is synchronized, so the classpath scan runs only once even when threads call it
     * at the same time.
     */
    public synchronized Locale[] getLanguages() {
        if (languages == null) {
            List<Locale> list = new ArrayList<>();
            list.add(Locale.ENGLISH);
            // For "de", the scan checks for /strings/strings_de.properties. English is skipped
            // here because the list already starts with it.
            for (String lang : Locale.getISOLanguages()) {
                if (!lang.equals(Locale.ENGLISH.getLanguage()) &&
                        LanguageManager.class.getResource("/strings/strings_" + lang + ".properties") != null) {
                    list.add(new Locale(lang));
                }
            }
            languages = list.toArray(new Locale[0]);
        }
        return languages;
    }

    /**
     * Stores the choice. The open views keep their texts until they are loaded again.
     */
    public void selectLang(Locale locale) {
        // Only the language code is saved, not the country.
        MementoApp.app.getUserConfig().setProperty(CONFIG_LANG, locale.getLanguage());
        MementoApp.app.saveUserConfig();
    }
}
