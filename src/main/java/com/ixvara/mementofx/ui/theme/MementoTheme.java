/*
 * Each theme holds classpath stylesheets with the shared sheet first, and initScene adds them in
 * that order, so theme rules follow the shared ones.
 */
package com.ixvara.mementofx.ui.theme;

import javafx.scene.Scene;

public enum MementoTheme {
    CLASSIC("/css/common.css", "/css/classic.css"),
    BOOTSTRAP("/css/common.css", "/css/bootstrap3.css");

    private final String[] styles;

    private MementoTheme(String... styles) {
        this.styles = styles;
    }

    public void initScene(Scene scene) {
        for (String css : styles) {
            scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
        }
    }
}
