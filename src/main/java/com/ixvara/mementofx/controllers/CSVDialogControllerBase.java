/*
 * Base for the CSV import and export dialogs. It holds the target file, the library's field
 * templates (sorted, then filtered by the subclass), and the preset, delimiter and quote controls.
 * FXML calls initialize to wire the listeners, and init must be called afterwards with the library
 * and file. Choosing a preset writes its delimiter and quote into the combo boxes. Typing into
 * either editor switches the preset to the last one in the list. getCurrentCSVFormat turns the
 * preset, or the typed characters, into a Commons CSV format.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.csv.CSVFormatPreset;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVExportDialog;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.apache.commons.csv.CSVFormat;

public abstract class CSVDialogControllerBase extends VBox implements Initializable {

    public AnchorPane fieldFormatterOptions;
    public TextField filepath;
    public ChoiceBox<CSVFormatPreset> preset;
    public ComboBox delimiter;
    public ComboBox quote;

    /**
     * True only while a preset's values are being written into the combo boxes, so those writes
     * are not taken as user edits that switch to the custom preset.
     */
    private boolean presetSelection = false;
    protected File file;
    protected ObservableList<FieldTemplate> fields = FXCollections.observableArrayList();
    private LibraryAccessManager lam;

    public void init(LocalLibrary library, File file){
        // lam is set before the fields are filtered, because the subclasses' filterField
        // predicates call getLam().
        lam = new LibraryAccessManager(library);
        this.file = file;
        this.fields.setAll(ModelUtils.getFields(library.getUuid())
                .stream().sorted()
                        .filter(filterField())
                        .collect(Collectors.toList()));
        filepath.setText(file.getPath());
    }

    public LibraryAccessManager getLam() {
        return lam;
    }

    protected abstract Predicate<FieldTemplate> filterField();

    public void changeFile(ActionEvent actionEvent) {
        File newFile = CSVExportDialog.selectCSVFile(filepath.getScene().getWindow());
        if (newFile != null){
            this.file = newFile;
            filepath.setText(file.getPath());
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        preset.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            CSVFormatPreset v = newValue;
            // A preset with a null format leaves the typed delimiter and quote as they are.
            if (v != null && v.getFormat() != null){
                presetSelection = true;
                char delimiterChar = v.getFormat().getDelimiter();
                // A tab is shown as the word "Tab"; getDelimiter maps it back to '\t'.
                delimiter.setValue(delimiterChar == '\t'? "Tab" : delimiterChar);
                quote.setValue(v.getFormat().getQuoteCharacter());
                presetSelection = false;
                onPresetSelection();
            }
        });

        delimiter.setItems(FXCollections.observableArrayList(",", ";", "Tab"));
        quote.setItems(FXCollections.observableArrayList("\"", "'"));
        preset.setItems(CSVFormatPreset.list);

        quote.getEditor().textProperty().addListener((observable, oldValue, newValue) -> selectCustomPreset());
        delimiter.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            selectCustomPreset();
            // An emptied delimiter is reset to a comma. The reset runs on a later pulse instead of
            // inside this text listener.
            if (newValue.length() == 0){
                Platform.runLater(() -> delimiter.getEditor().setText(","));
            }

        });

        // Deferred so that the subclass's own initialize code, which runs after the super call, is
        // done before the first preset fires onPresetSelection.
        Platform.runLater(() -> preset.getSelectionModel().select(0));
    }

    private char getDelimiter(){
        String del = delimiter.getEditor().getText();
        if ("tab".equalsIgnoreCase(del)){
            return '\t';
        }

        // For example, "Tab" in any case gives '\t', ";x" gives ';', and an empty editor gives
        // ','.
        return del.length() > 0 ? del.charAt(0): ',';
    }

    private Character getQuote(){
        String q = quote.getEditor().getText();
        // An empty editor gives null, and Commons CSV treats a null quote as no quoting.
        return q.length() > 0 ? q.charAt(0) : null;
    }

    protected CSVFormat getCurrentCSVFormat(){
        CSVFormat format = preset.getSelectionModel().getSelectedItem().getFormat();
        if (format == null){
            // Only used when the selected preset has no format of its own.
            format = CSVFormat.DEFAULT.withDelimiter(getDelimiter()).withQuote(getQuote());
        }
        // withHeader() with no names makes the parser read the column names from the first record.
        return format.withHeader();
    }

    private void selectCustomPreset() {
        if (presetSelection){
            return;
        }
        // Selects whichever preset is last in the list, then notifies the subclass as a preset
        // choice would.
        preset.getSelectionModel().selectLast();
        onPresetSelection();
    }

    /**
     * Hook called after every preset change, whether chosen or caused by typing; it does nothing
     * here.
     */
    protected void onPresetSelection(){

    }

    public File getFile() {
        return file;
    }
}
