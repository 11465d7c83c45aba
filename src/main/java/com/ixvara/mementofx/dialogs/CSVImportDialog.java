/*
 * Runs a CSV import. open asks for a file, then shows this dialog to choose the format, first line
 * and column-to-field mapping. On confirm, ImportEntriesService runs behind a progress dialog and
 * importCallback is called when it succeeds.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.ImportEntriesService;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

public class CSVImportDialog extends DialogFXMLBase<CSVImportDialog.ImportOptions, CSVImportDialogController> {

    /**
     * Import settings passed from the dialog's result converter to ImportEntriesService.
     */
    public static class ImportOptions {

        private CSVFormat csvFormat;
        private File file;
        private List<CSVImportDialogController.ColumnImportDescriptor> descriptors;
        private int beginLine;

        public ImportOptions(File file, CSVFormat csvFormat, int beginLine, List<CSVImportDialogController.ColumnImportDescriptor> descriptors) {
            this.file = file;
            this.csvFormat = csvFormat;
            // Keeps only the descriptors mapped to a field in a new list, so the service never
            // sees unmapped columns and the caller's list is untouched.
            this.descriptors = descriptors.stream().filter(CSVImportDialogController.ColumnImportDescriptor::isHaveField).collect(Collectors.toList());
            this.beginLine = beginLine;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVImportDialogController.ColumnImportDescriptor> getDescriptors() {
            return descriptors;
        }

        public int getBeginLine() {
            return beginLine;
        }
    }

    public CSVImportDialog(File file, LocalLibrary library) {
        super("/views/csv_import_dialog.fxml");

        setTitle(CommonStrings.getString("import"));

        getController().init(library, file);

        ButtonType importButton = new ButtonType(CommonStrings.getString("import"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(importButton, ButtonType.CANCEL);

        // Adds a help button on the left that points at the import/export help topic.
        UIUtils.createHelpButton(this, "importing-exporting-data", ButtonBar.ButtonData.LEFT);

        setResultConverter(param -> param == importButton ? getController().getImportOptions() : null);
    }

    public static File selectCSVFile(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import.open_file"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // Unlike export, no extension filter is set, so any file can be chosen. Cancelling returns
        // null.
        return fileChooser.showOpenDialog(window);
    }

    public static void open(Window window, LocalLibrary library, EventHandler<WorkerStateEvent> importCallback) {
        File file = selectCSVFile(window);
        if (file != null) {
            open(library, file, importCallback);
        }
    }

    private static void open(LocalLibrary library, File file, EventHandler<WorkerStateEvent> importCallback) {
        Optional<ImportOptions> importOptions = new CSVImportDialog(file, library).showAndWait();
        // Nothing runs when the dialog was cancelled, because the converter returned null.
        if (importOptions.isPresent()) {
            ImportEntriesService importService = new ImportEntriesService(library, importOptions.get());
            ProgressLoggedDialog progressDialog = new ProgressLoggedDialog(importService);
            progressDialog.setTitle(CommonStrings.getString("import"));
            progressDialog.show();
            // importCallback runs only on success. No failure handler is set here, so a failed
            // import only shows in the progress dialog.
            importService.setOnSucceeded(importCallback);
            importService.start();

            MementoApp.app.gaEventHit("feature", "csv_import", null);
        }
    }


}
