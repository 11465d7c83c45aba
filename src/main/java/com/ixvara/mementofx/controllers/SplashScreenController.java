/*
 * Starts the application's initialization service and shows the version read from the app
 * properties. The callback passed to init runs when the service succeeds. On failure, the handler
 * rethrows the service's exception wrapped in a RuntimeException.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.InitAppService;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;

public class SplashScreenController extends BorderPane {
    public ProgressBar progress;
    public Label version;
    public Label appNameLabel;

    public void init(Runnable onLoadFinished){
        InitAppService initAppService = new InitAppService();
        initAppService.start();
        initAppService.setOnSucceeded(event -> {
            onLoadFinished.run();
        });

        initAppService.setOnFailed(event -> {
            throw new RuntimeException(initAppService.getException());
        });

        version.setText(CommonStrings.getString("version") + " " + MementoApp.app.getProperties().getProperty("version"));
    }
}
