/*
 * Builds a stage's scene for one library, sizing it and setting its maximized state from integer
 * options stored per library under a key prefix. The options fall back to 400x600 and not
 * maximized. Listeners then write later size changes and maximize toggles back into the same
 * options map.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class EntrySceneBuilder {

    private int width = 400;
    private int height = 600;

    private LocalLibrary library;
    private String sceneKey;

    public EntrySceneBuilder(LocalLibrary library, String sceneKey) {
        this.library = library;
        this.sceneKey = sceneKey;
    }

    public Scene build(Stage stage, Parent layout){
        // The map returned here is what the listeners below write into. Keys are formed as
        // sceneKey plus "_width", "_height" and "_fullscreen".
        Map<String, Integer> libOptions = Database.DB.libraryOptionsInt(this.library.getUuid());

        Scene scene = new Scene(layout, libOptions.getOrDefault(sceneKey + "_width", width), libOptions.getOrDefault(sceneKey + "_height", height));
        stage.setScene(scene);
        // The stored flag counts as maximized only when it equals 1.
        stage.setMaximized(libOptions.getOrDefault(sceneKey + "_fullscreen", 0) == 1);
        scene.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Size changes made while maximized are not recorded, so the saved size stays the last
            // windowed size.
            if (!stage.isMaximized())
                libOptions.put(sceneKey +"_width", newValue.intValue());
        });
        scene.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (!stage.isMaximized())
                libOptions.put(sceneKey +"_height", newValue.intValue());
        });
        stage.maximizedProperty().addListener((observable, oldValue, newValue) -> {
            Integer integer = libOptions.put(sceneKey + "_fullscreen", newValue ? 1 : 0);
        });

        return scene;
    }
}
