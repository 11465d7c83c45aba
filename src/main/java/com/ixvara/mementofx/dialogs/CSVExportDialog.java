/*
 * Runs a CSV export. open asks for a save file, then shows this dialog to choose the format and
 * columns, using the first entry as a preview. If the user confirms, ExportEntriesService runs
 * behind a progress dialog. ExportOptions carries the format, file and column descriptors from the
 * dialog to the service.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.csv.ExportEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

public class CSVExportDialog extends DialogFXMLBase<CSVExportDialog.ExportOptions, CSVExportDialogController> {

    /**
     * Value handed from the dialog's result converter to ExportEntriesService.
     */
    public static class ExportOptions {
        private CSVFormat csvFormat;
        private File file;
        private List<CSVExportDialogController.ColumnExportDescriptor> descriptors;

        public ExportOptions(CSVFormat csvFormat, File file, List<CSVExportDialogController.ColumnExportDescriptor> descriptors) {
            this.csvFormat = csvFormat;
            this.file = file;
            this.descriptors = descriptors;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVExportDialogController.ColumnExportDescriptor> getDescriptors() {
            return descriptors;
        }
    }

    public CSVExportDialog(File file, LocalLibrary library, List<Entry> entries) {
        super("/views/csv_export_dialog.fxml");

        setTitle(CommonStrings.getString("export"));

        getController().init(library, file);
        // entries.get(0) throws IndexOutOfBoundsException on an empty list, so callers must pass
        // at least one entry.
        getController().setPreviewEntry(entries.get(0));

        ButtonType exportButton = new ButtonType(CommonStrings.getString("export"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(exportButton, ButtonType.CANCEL);

        // Compares against this exact ButtonType instance, so only the export button yields
        // options. Cancel or closing gives null.
        setResultConverter(param -> param == exportButton ? getController().getExportOptions() : null);
    }

    public static File selectCSVFile(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export.save_file"));
        // Starts in the user's home directory and filters to *.csv. showSaveDialog returns null
        // when the user cancels.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV", "*.csv")
        );
        return fileChooser.showSaveDialog(window);
    }

    public static void open(Window window, LocalLibrary library, List<Entry> entries) {
        File file = selectCSVFile(window);
        // A null file means the chooser was cancelled, and nothing else happens.
        if (file != null) {
            open(library, file, entries);
        }
    }

    private static void open(LocalLibrary library, File file, List<Entry> entries) {
        // showAndWait blocks until the dialog closes. An empty Optional means the export was
        // cancelled.
        Optional<ExportOptions> exportOptions = new CSVExportDialog(file, library, entries).showAndWait();
        if (exportOptions.isPresent()) {
            ExportEntriesService exportService = new ExportEntriesService(exportOptions.get(), library, entries);
            ProgressLoggedDialog progressDialog = new ProgressLoggedDialog(exportService);
            progressDialog.setTitle(CommonStrings.getString("export"));

            // The progress text is unbound from the service first, because a bound property cannot
            // be set. Then it shows the error label followed by the exception's message.
            exportService.setOnFailed(e -> {
                progressDialog.getController().textProperty().unbind();
                progressDialog.getController().textProperty().set(CommonStrings.getString("error") + " " + exportService.getException().getMessage());
            });

            // The dialog is shown and the failure handler attached before start, so progress and
            // failure both reach it.
            progressDialog.show();
            exportService.start();

            // Records use of the feature right after the export starts, without waiting for it to
            // finish.
            MementoApp.app.gaEventHit("feature", "csv_export", null);
        }
    }
}
