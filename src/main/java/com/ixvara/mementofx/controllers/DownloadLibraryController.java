/*
 * Shows a cloud library's title, icon, entry count and details, and downloads it on request.
 * setCloudDescriptor fills the view and stores the descriptor, so it must be called before
 * OnDownloadLibrary. A download runs in a background service shown in a progress dialog, and on
 * success the main controller opens the downloaded library.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DownloadLibraryService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.OldVersionMessageDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.dialog.ProgressDialog;

public class DownloadLibraryController extends AnchorPane  implements Initializable, MainController.IMainControllerChildren {

    private static final Logger log = Logger.getLogger(DownloadLibraryController.class.getName());

    @FXML
    Label libraryEntriesLabel;
    @FXML
    Label libraryTitleLabel;
    @FXML
    ImageView libraryIconImage;

    private LibraryDescriptor3 cloudDescriptor;
    private MainController mainController;
    private ProgressDialog downloadDialog;

    @FXML
    LibraryInfoController libraryInfoController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Requires the FXML fields to be injected already, because it writes straight into the labels,
     * image and nested info controller.
     */
    public void setCloudDescriptor(LibraryDescriptor3 cloudDescriptor) {
        this.cloudDescriptor = cloudDescriptor;
        libraryTitleLabel.setText(cloudDescriptor.mModel.mTitle);

        libraryIconImage.setImage(LibraryIconLoader.GET.loadLibraryIcon(cloudDescriptor, 96));
        libraryInfoController.option(cloudDescriptor);

        // The entry count is shown with the plural form chosen for that number.
        libraryEntriesLabel.setText(TextUtils.plural("entries.count", cloudDescriptor.mEntries));
    }

    public void OnDownloadLibrary(ActionEvent actionEvent) {
        // A new service is created for each click, so every download starts from a fresh state.
        DownloadLibraryService service = new DownloadLibraryService(cloudDescriptor);
        service.setOnFailed(event -> {
            Throwable e = event.getSource().getException();
            log.log(Level.SEVERE, "Can't download library", e);

            // Every failure is logged, but only the old-template-engine error also shows a message
            // to the user.
            if (MementoAPI.MementoRequestException.thisError(e, "template_engine_old")) {
                OldVersionMessageDialog.showMessage(CommonStrings.getString("library.download"), cloudDescriptor.mModel.mTitle, CommonStrings.getString("download.error.old_version.text"));
            }
        });
        service.setOnSucceeded(event -> {
            mainController.openLibrary(cloudDescriptor);
        });

        downloadDialog = new ProgressDialog(service);
        downloadDialog.setTitle(CommonStrings.getString("library.download"));
        downloadDialog.setHeaderText(cloudDescriptor.mModel.mTitle);
        // Applies the app's theme to the progress dialog before the service starts.
        MementoApp.app.initTheme(downloadDialog);

        service.start();
        // Records an analytics event once the download has been started, without waiting for it to
        // succeed.
        MementoApp.app.gaEventHit("feature", "download_library", null);
    }
}
