/*
 * A confirmation alert that asks whether to save changes before a window closes. It is driven from
 * a window close-request handler.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.WindowEvent;

public class SaveChangesDialog extends Alert {

    private SaveChangesDialog() {
        super(AlertType.CONFIRMATION, CommonStrings.getString("dialog.changes"), ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
    }

    /**
     * Blocks until an answer is chosen. Yes runs saveCallback and lets the close go ahead, No
     * closes without saving, and Cancel consumes the event so the window stays open.
     */
    public static void show(WindowEvent windowEvent, Runnable saveCallback) {
        SaveChangesDialog dialog = new SaveChangesDialog();
        ButtonType result = dialog.showAndWait().get();

        if (result == ButtonType.CANCEL) {
            windowEvent.consume();
        } else if (result == ButtonType.YES) {
            saveCallback.run();
        }
    }
}
