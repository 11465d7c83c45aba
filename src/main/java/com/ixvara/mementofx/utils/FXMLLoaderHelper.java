/*
 * Loads an FXML layout at construction and keeps the root node and controller for later use, with
 * the string resource bundle applied for localized keys.
 */
package com.ixvara.mementofx.utils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Загрузчик FXML макета, с контроллером.
 *
 * @param <T> тип контроллера.
 */
public class FXMLLoaderHelper<T> {

    private final Parent layout;

    private final T controller;

    public FXMLLoaderHelper(String resource) {
        this(resource, null);
    }

    public FXMLLoaderHelper(String resource, T controller) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        // A supplied controller must be set before load; otherwise the loader creates the
        // controller declared in the FXML.
        if (controller != null) {
            loader.setController(controller);
        }

        try {
            layout = loader.load();
            this.controller = loader.getController();
        } catch (IOException e) {
            // Load failures become unchecked, so construction either yields a loaded layout or
            // throws.
            throw new RuntimeException(e);
        }
    }

    public Parent getLayout() {
        return layout;
    }

    public T getController() {
        return controller;
    }
}
