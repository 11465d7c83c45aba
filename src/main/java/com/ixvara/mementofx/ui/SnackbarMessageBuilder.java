/*
 * Fluent builder for a JFXSnackbar event that shows a text message in a toast-styled label. The
 * display duration is in seconds and defaults to 3.
 */
package com.ixvara.mementofx.ui;

import com.jfoenix.controls.JFXSnackbar;

import javafx.scene.control.Label;
import javafx.util.Duration;

public class SnackbarMessageBuilder {

    private String message;
    private double duration = 3;

    public SnackbarMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * The value is in seconds; build() converts it with Duration.seconds.
     */
    public SnackbarMessageBuilder setDuration(double duration) {
        this.duration = duration;
        return this;
    }

    public JFXSnackbar.SnackbarEvent build(){
        Label label = new Label(message);
        label.getStyleClass().add("jfx-snackbar-toast");
        return new JFXSnackbar.SnackbarEvent(label, Duration.seconds(duration), null);
    }
}
