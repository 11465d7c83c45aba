/*
 * Builds an information alert for a reached limit, themed like the rest of the program. It fills
 * in the title and text, and it offers Upgrade and Close, or Close alone when showUpgrade is
 * false.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Tells the user that a plan limit was reached. The Upgrade button has APPLY data, which callers
 * take as the request to open the upgrade view.
 */
public class CloudLimitDialog extends Alert {

    /**
     * title is a string key, or shown as it is when no such key exists (e.g. a library title).
     */
    public CloudLimitDialog(String title, String text) {
        this(title, text, true);
    }

    /**
     * showUpgrade false leaves only Close, for limits an upgrade does not lift.
     */
    public CloudLimitDialog(String title, String text, boolean showUpgrade) {
        super(AlertType.INFORMATION);
        // The theme is applied before any content is set.
        MementoApp.app.initTheme(this);

        ResourceBundle strings = UIUtils.getStringResourceBundle();
        // For example, "limit.lite.title" resolves to its string, while a library title with no
        // matching key is shown unchanged.
        setTitle(strings.containsKey(title) ? strings.getString(title) : title);
        // Without a header, only the text is shown.
        setHeaderText(null);
        setContentText(text);

        // Removes the alert's default OK button, so only the buttons added below remain.
        getButtonTypes().clear();
        if (showUpgrade) {
            getButtonTypes().add(new ButtonType(CommonStrings.getString("upgrade"), ButtonBar.ButtonData.APPLY));
        }
        // Close is always present and always comes after Upgrade.
        getButtonTypes().add(ButtonType.CLOSE);
    }
}
