/*
 * Describes a library's background operation for the main window's status bar: a progress flag and
 * a text, with an optional icon and console details set by chaining. The static helpers build the
 * two common outcomes and post them through MementoApp.postEvent. One is an empty status once a
 * sync ends; the other is an error text with the error icon. The Throwable overload turns an
 * exception into text, then delegates to the String overload.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;

import javafx.scene.image.Image;

/**
 * The state of a library's background operation (sync), shown in the main window's status bar.
 */
public class LibraryOperationEvent {
    private final String mLibUUID;
    /**
     * Both static helpers pass false, so finished and failed operations never show progress.
     */
    private final boolean mProgress;
    private final String mText;
    private Image mIcon;
    private MainController.IConsoleBuilder mConsoleBuilder;

    public LibraryOperationEvent(String libUUID, boolean progress, String text) {
        mLibUUID = libUUID;
        mProgress = progress;
        mText = text;
    }

    public String getLibUUID() {
        return mLibUUID;
    }

    public boolean isProgress() {
        return mProgress;
    }

    public String getText() {
        return mText;
    }

    /**
     * Null when the status shows no icon.
     */
    public Image getIcon() {
        return mIcon;
    }

    public LibraryOperationEvent setIcon(Image icon) {
        mIcon = icon;
        return this;
    }

    /**
     * Null when the status has no details to show in the console.
     */
    public MainController.IConsoleBuilder getConsoleBuilder() {
        return mConsoleBuilder;
    }

    public LibraryOperationEvent setConsoleBuilder(MainController.IConsoleBuilder consoleBuilder) {
        mConsoleBuilder = consoleBuilder;
        return this;
    }

    /**
     * Clears the library's status: no progress, no text, no icon.
     */
    public static void postSyncComplete(String libUUID) {
        // The empty text, with no icon and no console builder, is what clears the status bar
        // entry.
        MementoApp.postEvent(new LibraryOperationEvent(libUUID, false, ""));
    }

    /**
     * Shows the error message with an error icon.
     */
    public static void postSyncError(String libUUID, String message) {
        // A new Image is loaded from the classpath on each call.
        MementoApp.postEvent(new LibraryOperationEvent(libUUID, false, message)
                .setIcon(new Image("/images/toolbar/error-16.png")));
    }

    /**
     * For a failure with no answer from the server: a lost connection says so, anything else
     * shows itself.
     */
    public static void postSyncError(String libUUID, Throwable error) {
        // Any IOException, subclasses included, maps to the shared io_error string. Other
        // throwables show String.valueOf, which is the class name followed by the message, or
        // "null" for a null error.
        postSyncError(libUUID, error instanceof IOException ? CommonStrings.getString("io_error") : String.valueOf(error));
    }
}
