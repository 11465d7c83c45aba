/*
 * Plain entry point that only hands its arguments to Application.launch for MementoApp; the
 * private constructor keeps it from being instantiated.
 */
package com.ixvara.mementofx;

import javafx.application.Application;

/**
 * Starts MementoApp with JavaFX on the class path: the java launcher refuses a main class that
 * extends Application unless JavaFX comes as modules.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        Application.launch(MementoApp.class, args);
    }
}
