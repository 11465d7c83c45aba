/*
 * Downloads a properties file that describes the latest published build and decides whether to
 * offer an update. Running the service fetches and loads the file in the background. On success,
 * the result's build number is compared with the local one: a newer build opens the update dialog,
 * and otherwise, when not silent, an alert says the installed version is current. Failures are
 * only logged.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.UpdateDialog;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckUpdateService extends Service<CheckUpdateService.UpdateInfo> {

    private static final Logger log = Logger.getLogger(MementoAPI.class.getName());

    /**
     * A Properties subclass whose getters read fixed keys from the downloaded file; missing keys
     * give null.
     */
    public static class UpdateInfo extends Properties {
        public int getBuildNumber() {
            try {
                // A missing or non-numeric build_number yields 0, because Integer.parseInt throws
                // NumberFormatException on null as well as on bad text.
                return Integer.parseInt(getProperty("build_number"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getBuildTime() {
            return getProperty("build_time");
        }

        public String getDownloadURL() {
            return getProperty("download");
        }

        public String getDownloadURLWin() { return getProperty("download_win"); }

        public String getDownloadURLWin64() { return getProperty("download_win64"); }

        public String getChangelogURL() {
            return getProperty("changelog");
        }

        public String getVersion() {
            return getProperty("version");
        }

        /**
         * Compares the local build_number app property with the remote one; for example, local 120
         * and remote 125 mean a newer build.
         */
        public boolean isNewVersion() {
            return (Integer.parseInt(MementoApp.app.getProperties().getProperty("build_number")) < getBuildNumber());
        }
    }

    /**
     * Defaults to silent, so a check only shows something when a newer build exists.
     */
    private boolean silent = true;

    /**
     * Returns this so the call can be chained before start or restart.
     */
    public CheckUpdateService setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    @Override
    protected Task<UpdateInfo> createTask() {
        return new Task<UpdateInfo>() {
            @Override
            protected UpdateInfo call() throws Exception {
                boolean beta = MementoApp.app.getUserConfigHelper().isBetaChannel();
                OkHttpClient client = HttpClientHelper.okClient;
                // The beta channel reads update_beta.properties instead of update.properties. The folder
                // is the update_site app property (or system property), else the program's own site.
                String site = System.getProperty("update_site", MementoApp.app.getProperties().getProperty("update_site", "https://app-updates.example/desktop/"));
                // The site value is concatenated directly, so it must end with a slash.
                Request request = new Request.Builder().url(site + "update" + (beta ? "_beta" : "") + ".properties").build();
                Response response = client.newCall(request).execute();
                UpdateInfo prop = new UpdateInfo();
                // Properties.load reads the byte stream as ISO 8859-1.
                prop.load(response.body().byteStream());

                return prop;
            }
        };
    }

    /**
     * Removes the stored update_ignore option and commits before restarting, so the option is
     * already gone when the result is handled.
     */
    public void checkNow() {
        Database.DB.mainOptionsString().remove("update_ignore"); //NON-NLS
        Database.DB.commit();
        restart();
    }

    @Override
    protected void failed() {
        super.failed();
        log.log(Level.WARNING, "Can't check latest version", getException()); //NON-NLS
    }

    /**
     * Service callbacks run on the JavaFX application thread, so the dialog and alert can be built
     * here.
     */
    @Override
    protected void succeeded() {
        super.succeeded();
        UpdateInfo updateInfo = getValue();
        log.info("Latest version " + updateInfo.getVersion() + " Current " + MementoApp.app.getProperties().getProperty("version")); //NON-NLS
        if (updateInfo.isNewVersion()) {
            UpdateDialog.open(updateInfo);
        } else if (!silent) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, CommonStrings.getString("update.have_last_version"), ButtonType.CLOSE); //NON-NLS
            MementoApp.app.initTheme(alert);
            alert.setTitle(CommonStrings.getString("update.title")); //NON-NLS
            alert.setHeaderText(null);
            alert.showAndWait();
        }
    }
}
