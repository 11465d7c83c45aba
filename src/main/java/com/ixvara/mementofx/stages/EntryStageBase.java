/*
 * Base window for one entry: it builds the title from the entry and library titles and applies the
 * application theme to every scene set on it later.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Window showing one entry. The title is the entry title and the library title; the theme is
 * applied when the subclass sets the scene.
 */
public class EntryStageBase extends Stage {

    public EntryStageBase(LocalLibrary library, Entry entry) {
        String title = entry.getTitle();
        // A null or empty entry title is replaced by the shared "untitled" string, so the window
        // title never starts with a bare separator.
        if (StringUtils.isEmpty(title)) {
            title = CommonStrings.getString("untitled");
        }
        setTitle(title + " - " + library.getTitle());

        sceneProperty().addListener((observable, oldValue, newValue) -> {
            // The listener fires on every scene change, so each new scene gets the theme; a scene
            // being removed (null) is ignored.
            if (newValue != null) {
                MementoApp.app.initTheme(newValue);
            }
        });
    }
}
