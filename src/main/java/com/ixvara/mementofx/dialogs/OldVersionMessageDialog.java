/*
 * Shows a themed warning with the given title, header and text, and waits until it is closed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.utils.UIUtils;

import javafx.scene.control.Alert;

/**
 * Tells the user that this program version is too old for what the server sent.
 */
public class OldVersionMessageDialog {

    public static void showMessage(String title, String header, String text) {
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.WARNING, title);
        alert.setHeaderText(header);
        alert.setContentText(text);
        // Blocks until the user closes the alert.
        alert.showAndWait();
    }
}
