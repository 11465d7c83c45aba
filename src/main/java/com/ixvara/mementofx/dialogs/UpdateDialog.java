/*
 * Offers an update through a themed alert, unless its build is the one stored as ignored. Download
 * opens the URL that fits the operating system, Changelog opens in the browser and keeps the
 * dialog open, and Skip stores the build number and commits. Later, or closing the window, changes
 * nothing. The ignored build lives in the database's string options, so it outlasts a restart of
 * the program.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.StringUtils;

/**
 * Offers a newer version. "Skip this version" stores its build number under update_ignore, and
 * that build is then not offered again until the user checks for updates by hand (which clears
 * update_ignore).
 */
public class UpdateDialog {

    /**
     * The key in the string options holding the one ignored build number.
     */
    private static final String UPDATE_IGNORE = "update_ignore";

    public static void open(CheckUpdateService.UpdateInfo updateInfo) {
        // Made a string so it can be compared with and stored as the string option.
        String buildNumber = String.valueOf(updateInfo.getBuildNumber());
        // A skipped build returns before any dialog is built; a newer build with another number is
        // offered again.
        if (buildNumber.equals(Database.DB.mainOptionsString().get(UPDATE_IGNORE))) {
            return;
        }

        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.INFORMATION, CommonStrings.getString("update.title"));
        alert.setHeaderText(String.format(CommonStrings.getString("update.new_version"), updateInfo.getVersion()));
        alert.setContentText(String.format(CommonStrings.getString("update.new_version.text"),
                updateInfo.getVersion(), updateInfo.getBuildTime()));

        ButtonType download = new ButtonType(CommonStrings.getString("update.download"), ButtonBar.ButtonData.OK_DONE);
        ButtonType changelog = new ButtonType(CommonStrings.getString("update.changelog"), ButtonBar.ButtonData.HELP);
        ButtonType ignore = new ButtonType(CommonStrings.getString("update.ignore"), ButtonBar.ButtonData.LEFT);
        // CANCEL_CLOSE is also what closing the window returns, so that counts as Later.
        ButtonType later = new ButtonType(CommonStrings.getString("update.later"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(download, changelog, ignore, later);

        // The changelog opens in the browser and the dialog stays up.
        alert.getDialogPane().lookupButton(changelog).addEventFilter(ActionEvent.ACTION, event -> {
            URIUtils.openURI(updateInfo.getChangelogURL());
            event.consume();
        });
        // The button is hidden when there is no changelog URL.
        alert.getDialogPane().lookupButton(changelog).setVisible(StringUtils.isNotEmpty(updateInfo.getChangelogURL()));

        // Nothing happens for Later or when no button is returned.
        alert.showAndWait().ifPresent(buttonType -> {
            if (buttonType == download) {
                URIUtils.openURI(getDownloadURL(updateInfo));
            } else if (buttonType == ignore) {
                // Replaces any build skipped earlier, so only the latest skipped build is held.
                Database.DB.mainOptionsString().put(UPDATE_IGNORE, buildNumber);
                Database.DB.commit();
            }
        });
    }

    /**
     * Windows gets its installer (the 64-bit one on a 64-bit JVM, when offered); other systems get
     * the general download.
     */
    private static String getDownloadURL(CheckUpdateService.UpdateInfo updateInfo) {
        // Lowercasing makes a name such as "Windows 10" match "windows".
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            // An architecture such as "amd64" contains "64"; with no 64-bit URL, the plain Windows
            // installer is tried next.
            if (System.getProperty("os.arch").contains("64") && StringUtils.isNotEmpty(updateInfo.getDownloadURLWin64())) {
                return updateInfo.getDownloadURLWin64();
            }
            if (StringUtils.isNotEmpty(updateInfo.getDownloadURLWin())) {
                return updateInfo.getDownloadURLWin();
            }
        }
        // Also reached on Windows when neither installer URL is set.
        return updateInfo.getDownloadURL();
    }
}
