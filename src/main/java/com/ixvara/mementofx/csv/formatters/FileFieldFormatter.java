/*
 * Builds the options editor for a file column in the CSV dialog, where the user chooses whether
 * attached files are exported and into which folder. createFormatterOptionsNode loads an FXML
 * layout. It then hands the layout's controller the shared options property and a fallback folder
 * named files beside the dialog's current file. The controller mirrors the options into a checkbox
 * and a path field and disables the path controls while exporting is off. After every change it
 * rebuilds the options from both controls.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

public class FileFieldFormatter implements IFieldFormatter<FileFieldFormatter.FileFieldFormatterOptions> {

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<FileFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        FXMLLoaderHelper<FileFieldFormatterOptionsController> loader = new FXMLLoaderHelper<>("/views/file_field_formatter_options.fxml");
        // init must run after loading, because the injected controls exist only then. Example: if
        // the dialog's file is /data/notes.csv, the fallback path is /data/files.
        loader.getController().init(options, controller.getFile().getParent() + File.separator + "files");
        return loader.getLayout();
    }

    @Override
    public FileFieldFormatterOptions getDefaultFormatterOptions() {
        // Export is off and no folder is set, so the controller shows the fallback folder in the
        // path field.
        return new FileFieldFormatterOptions(false, null);
    }

    public static class FileFieldFormatterOptions implements IFieldFormatter.IFieldFormatterOptions {
        public boolean exportFiles;
        /**
         * Null whenever exportFiles is false, both in the defaults and as createOptions builds it.
         */
        public String exportDir;

        public FileFieldFormatterOptions(boolean exportFiles, String exportDir) {
            this.exportFiles = exportFiles;
            this.exportDir = exportDir;
        }
    }

    /**
     * The annotated fields are filled by the FXML loader from matching fx:id values before init is
     * called.
     */
    public static class FileFieldFormatterOptionsController {
        @FXML
        CheckBox exportFilesCheckBox;
        @FXML
        TextField filepath;
        @FXML
        Button filepathButton;

        private SimpleObjectProperty<FileFieldFormatterOptions> options;

        public void init(SimpleObjectProperty<FileFieldFormatterOptions> options, String defaultDir) {
            this.options = options;
            exportFilesCheckBox.setSelected(options.get().exportFiles);
            // An unset folder shows the fallback path, but the options keep a null folder until
            // the user changes something, because the listeners are attached only afterwards.
            filepath.setText(options.get().exportDir != null ? options.get().exportDir : defaultDir);

            // The path field and its button are enabled only while the checkbox is ticked; the
            // button follows the field's disabled state rather than the checkbox directly.
            filepath.disableProperty().bind(exportFilesCheckBox.selectedProperty().not());
            filepathButton.disableProperty().bind(filepath.disableProperty());

            // Toggling the checkbox, picking a folder or editing the path text pushes new options.
            exportFilesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> options.set(createOptions()));
            filepath.textProperty().addListener((observable, oldValue, newValue) -> options.set(createOptions()));
        }

        private FileFieldFormatterOptions createOptions() {
            // Both values are read from the live controls, so the result is the same whichever
            // listener fired; with the box unticked, the typed path is dropped.
            return new FileFieldFormatterOptions(exportFilesCheckBox.isSelected(), exportFilesCheckBox.isSelected() ? filepath.getText() : null);
        }

        public void onClickFilepathButton(ActionEvent actionEvent) {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(CommonStrings.getString("export.field.files.dir"));
            File defaultDir = new File(filepath.getText());
            // Creates the typed path as a directory if it is missing, so the chooser can open
            // there; if it still does not exist, the user's home directory is used instead.
            if (!defaultDir.exists()) {
                defaultDir.mkdirs();
            }
            dirChooser.setInitialDirectory(defaultDir.exists() ? defaultDir : new File(System.getProperty("user.home")));
            // Blocks until the user picks or cancels, with the window holding the path field as
            // owner.
            File dir = dirChooser.showDialog(filepath.getScene().getWindow());
            // A null result means the dialog was cancelled, and the options stay as they were. The
            // path's own listener pushes the new options.
            if (dir != null) {
                filepath.setText(dir.getPath());
            }
        }
    }
}
