/*
 * Export dialog controller. Each table row is a ColumnExportDescriptor built from one visible
 * field of a preview entry. A row shows an editable CSV column name, the field template and a live
 * preview of the formatted value. Selecting a row places that field exporter's options node in the
 * options pane, and editing those options updates the row's preview through its binding.
 * getExportOptions bundles the current format, the file and the rows.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.CSVExportDialog;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

public class CSVExportDialogController extends CSVDialogControllerBase {

    public TableColumn<ColumnExportDescriptor, FieldTemplate> fieldColumn;
    public TableColumn csvColumn;
    public TableColumn previewColumn;
    public TableView<ColumnExportDescriptor> fieldsTable;

    private ObservableList<ColumnExportDescriptor> exportDescriptors = FXCollections.observableArrayList();

    public CSVExportDialog.ExportOptions getExportOptions(){
        // The descriptors are passed as they are, so renamed columns and changed options reach the
        // export.
        return new CSVExportDialog.ExportOptions(getCurrentCSVFormat(), getFile(), exportDescriptors);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // TextFieldTableCell makes the column name editable, and the default commit handler writes
        // the edit back into the descriptor's writable column property.
        csvColumn.setCellValueFactory(new PropertyValueFactory<>("column"));
        csvColumn.setCellFactory(TextFieldTableCell.forTableColumn());

        fieldColumn.setCellValueFactory(new PropertyValueFactory<>("template"));
        // The template column is displayed as text through FieldTemplate.stringConverter.
        fieldColumn.setCellFactory(TextFieldTableCell.forTableColumn(FieldTemplate.stringConverter));

        previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));

        fieldsTable.setItems(exportDescriptors);
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            optionFieldFormatterOptions(newValue);
        });
    }

    public void setPreviewEntry(Entry previewEntry){
        // Appends one row per field that the access manager marks visible, in the fields' natural
        // sort order.
        previewEntry.getFields().stream().filter(f -> getLam().isFieldVisible(f)).sorted().forEach(f -> exportDescriptors.add(new ColumnExportDescriptor(f)));
    }

    private void optionFieldFormatterOptions(ColumnExportDescriptor value) {
        // The pane is cleared first, so it shows only the selected row's options, or nothing when
        // no row is selected.
        fieldFormatterOptions.getChildren().clear();

        if (value != null){
            // The exporter receives the options property itself, so changes made in its node
            // re-run the preview binding.
            Node node = value.getExporter().createParserOptionsNode(value.formatterOptions, this);
            if (node != null){
                fieldFormatterOptions.getChildren().add(node);
            }
        }
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        // Templates are offered only if the library access manager reports them visible.
        return t -> getLam().isFieldVisible(t);
    }

    /**
     * Row model for one exported column; PropertyValueFactory finds its values through the
     * *Property methods.
     */
    public static class ColumnExportDescriptor {
        private final SimpleStringProperty column;
        private final SimpleObjectProperty<FieldTemplate> template;
        private final SimpleObjectProperty<EntryField> field;
        private final SimpleStringProperty preview = new SimpleStringProperty();
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptions;

        public ColumnExportDescriptor(EntryField field) {
            this.template = new SimpleObjectProperty<>(field.getTemplate());
            this.field = new SimpleObjectProperty<>(field);
            this.column = new SimpleStringProperty(field.getTemplate().getTitle());

            // Options start at the exporter's default parser options.
            formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());

            // The preview is re-evaluated when the options or the field change. An empty field
            // previews as an empty string instead of being formatted.
            preview.bind(Bindings.createStringBinding(
                () -> this.field.get().isEmptyValue() ? "":getExporter().format(
                        this.field.get(),
                        formatterOptions.get()
                ), formatterOptions, this.field));
        }

        private IFieldExporter getExporter(){
            // Looked up on every call through the field's template controller, not cached.
            return field.get().getTemplate().getController().getExporter();
        }

        public SimpleObjectProperty<FieldTemplate> templateProperty() {
            return template;
        }

        public SimpleStringProperty previewProperty() {
            return preview;
        }

        public SimpleStringProperty columnProperty() {
            return column;
        }

        public IFieldFormatter.IFieldFormatterOptions getFormatterOptions() {
            return formatterOptions.get();
        }

        public SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptionsProperty() {
            return formatterOptions;
        }
    }
}
