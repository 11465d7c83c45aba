/*
 * Wraps the ControlsFX exception dialog and applies the program's theme to it.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;

/**
 * Shows an exception's message with its expandable stack trace, in the program's theme.
 */
public class ExceptionDialog extends org.controlsfx.dialog.ExceptionDialog {

    public ExceptionDialog(Throwable exception) {
        super(exception);
        // Applied after the parent has built the dialog.
        MementoApp.app.initTheme(this);
    }
}
