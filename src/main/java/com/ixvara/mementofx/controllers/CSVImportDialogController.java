/*
 * Import dialog controller that reads the chosen CSV file with the current format. It builds one
 * ColumnImportDescriptor per header column, using the value of that column in the record at the
 * start line. Each column is matched to a field template by case-insensitive title, and the user
 * can reassign it from a combo box. Each descriptor binds its parser to its template and its
 * preview to the parse result of its value. Changing the preset or the file rebuilds every row,
 * while editing the start line only refreshes the sample values and keeps the template choices.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class CSVImportDialogController extends CSVDialogControllerBase {

    private static final Logger log = Logger.getLogger(CSVImportDialogController.class.getName());

    public TextField startLine;
    public TableColumn csvColumn;
    public TableColumn<ColumnImportDescriptor, FieldTemplate> fieldColumn;
    public TableColumn previewColumn;
    public TableView<ColumnImportDescriptor> fieldsTable;

    private ObservableList<ColumnImportDescriptor> importDescriptors = FXCollections.observableArrayList();

    public CSVImportDialog.ImportOptions getImportOptions(){
        // Passes the table's current rows, including any template choices the user made.
        return new CSVImportDialog.ImportOptions(getFile(), getCurrentCSVFormat(), getStartLine(), fieldsTable.getItems());
    }

    @Override
    public void init(LocalLibrary library, File file) {
        super.init(library, file);

        //create author field option if owner
        if (library.isOwner()){
            // For library owners, an "author" template is appended after filtering, so it is
            // offered in every column's combo box.
            fields.add(createAuthorField(library));
        }
    }

    private FieldTemplate createAuthorField(LocalLibrary library){
        // The template key is "author", and its value is handled by a StringFieldController.
        return new FieldTemplate("author", CommonStrings.getString("field.author.title"), new StringFieldController(), library.getUuid());
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        // Only templates whose controller implements IImportedField and which the access manager
        // allows editing can be import targets.
        return t -> t.getController() instanceof IImportedField && getLam().isFieldEditable(t);
    }

    @Override
    protected void onPresetSelection() {
        // Re-reads the file with the new format and replaces every row, which discards manual
        // template choices.
        updateFieldTable();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        csvColumn.setCellValueFactory(new PropertyValueFactory<>("column"));
        fieldColumn.setCellValueFactory(new PropertyValueFactory<>("template"));
        previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));


        // The choices are the shared fields list, including the author option.
        fieldColumn.setCellFactory(ComboBoxTableCell.forTableColumn(FieldTemplate.stringConverter, fields));
        fieldColumn.setOnEditCommit(event -> {
            ColumnImportDescriptor cid = 
            		event.getTableView().getItems().get(event.getTablePosition().getRow());
        // Setting the template rebinds the row's parser, and the parser listener resets the
        // options to the new parser's defaults.
        cid.templateProperty().set(event.getNewValue());
        // Refreshed here because the selection listener does not fire when the edited row is
        // already selected.
        optionFieldParserOptions(cid);
        });
        
        fieldsTable.setItems(importDescriptors);

        startLine.textProperty().addListener((observable, oldValue, newValue) -> {
            // Empty text is ignored. Non-numeric text reaches getStartLine, which falls back to 1.
            if (!StringUtils.isEmpty(newValue)) {
                updateColumnValues();
            }
        });
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            optionFieldParserOptions(newValue);
        });
    }

    private void optionFieldParserOptions(ColumnImportDescriptor newValue) {
        fieldFormatterOptions.getChildren().clear();
        // Rows with no template, and so no parser, show an empty options pane.
        if (newValue != null && newValue.parser.get() != null){
            Node node = newValue.parser.get().createParserOptionsNode(newValue.parserOptions, this);
            if (node != null) {
                fieldFormatterOptions.getChildren().add(node);
            }
        }
    }


    private void updateFieldTable() {
        importDescriptors.setAll(createImportDescriptors());
    }

    private void updateColumnValues(){
        // column values may be null for short rows, so Collectors.toMap can't be used
        Map<String,String> newColumnValues = createImportDescriptors().stream().collect(
                HashMap::new, (m, c) -> m.put(c.getColumn(), c.getColumnValue()), HashMap::putAll);
        // The file is parsed again and values are matched to existing rows by column name. A
        // column missing from the new parse gets a null value.
        importDescriptors.forEach(d -> {
        	d.columnValue.set(newColumnValues.get(d.getColumn()));
        });
    }

    private List<ColumnImportDescriptor> createImportDescriptors() {
        CSVFormat csvFormat = getCurrentCSVFormat();
        
        // The file is reopened on each call and closed in finally.
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file, StandardCharsets.UTF_8);
            CSVParser parser = csvFormat.parse(fileReader);
            CSVRecord record = getPreviewRecord(parser);
            // The header map comes from the first line, because getCurrentCSVFormat always adds
            // withHeader().
            return createImportDescriptors(parser.getHeaderMap(), record);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unreadable file or a parse error, is printed and yields an
            // empty list, which empties the table.
            return Collections.emptyList();
        } finally {
            IOUtils.closeQuietly(fileReader);
        }
    }

    private CSVRecord getPreviewRecord(CSVParser parser){
        int line = getStartLine();
        CSVRecord record = null;
        for(Iterator<CSVRecord> iterator = parser.iterator(); iterator.hasNext(); ){
            record = iterator.next();
            if (--line <= 0){
                break;
            }
        }
        return record;
    }

    private int getStartLine(){
        try {
            return Integer.parseInt(startLine.getText());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private List<ColumnImportDescriptor> createImportDescriptors(Map<String, Integer> headers, CSVRecord record) {
        // Rows are created in the header map's order. A column that is absent from a short record
        // gets a null value instead of an exception.
        return headers.entrySet().stream().map(
                e -> new ColumnImportDescriptor(e.getKey(), findTemplateForColumn(e.getKey()), record.isSet(e.getKey())?record.get(e.getKey()):null)
        ).collect(Collectors.toList());
    }



    private FieldTemplate findTemplateForColumn(String column) {
        // Returns the first template whose title matches the column name ignoring case, or null to
        // leave the column unassigned.
        return fields.stream().filter(t -> t.getTitle().equalsIgnoreCase(column)).findFirst().orElse(null);
    }

    @Override
    public void changeFile(ActionEvent actionEvent) {
        File newFile = CSVImportDialog.selectCSVFile(filepath.getScene().getWindow());
        if (newFile != null){
            this.file = newFile;
            filepath.setText(file.getPath());

            // A new file rebuilds every row from its own headers.
            updateFieldTable();
        }
    }

    /**
     * Row model for one CSV column. Its template choice drives the parser, the parser drives the
     * default options, and all of them together drive the preview.
     */
    public static class ColumnImportDescriptor {
        private final SimpleStringProperty column;
        private final SimpleObjectProperty<FieldTemplate> template;
        private final SimpleStringProperty columnValue;
        private final SimpleStringProperty preview = new SimpleStringProperty();
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptions = new SimpleObjectProperty<>();
        private final SimpleObjectProperty<IFieldParser> parser = new SimpleObjectProperty<>();

        public ColumnImportDescriptor(String column, FieldTemplate template, String columnValue) {
            this.column = new SimpleStringProperty(column);
            this.template = new SimpleObjectProperty<>(template);
            this.columnValue = new SimpleStringProperty(columnValue);

            // The listener is added before bind, so the parser set by the first binding already
            // fills in its default options.
            parser.addListener((observable, oldValue, newValue) -> {
                parserOptions.set(newValue != null? newValue.getDefaultParserOptions(): null);
            });
            // The parser is null while no template is assigned and is re-evaluated whenever the
            // template changes.
            parser.bind(Bindings.createObjectBinding(() -> isHaveField() ? getParser():null, this.template));

            // The preview is re-evaluated when the parser, the sample value or the options change.
            preview.bind(Bindings.createStringBinding(this::parsePreview, parser, this.columnValue, parserOptions));
        }

        public boolean isHaveField(){
            return template.get() != null;
        }

        private String parsePreview(){
            if (! isHaveField()){
                return null;
            }
            // Parses into a new default field, so the preview never touches real entries.
            EntryField field = EntryField.createDefault(template.get());
            if (StringUtils.isEmpty(columnValue.get())){
                // An empty sample value shows the template's default value without calling the
                // parser.
                return field.getStringValue();
            }
            try {
                parser.get().parse(field, columnValue.get(), parserOptions.get());
                return field.getStringValue();
            } catch (IFieldParser.FieldParseException e) {
                log.log(Level.WARNING,"Can't parse field " + field.getTemplate().getTitle() + " from column " + column.get(), e);
                // The parse error message is shown in the preview cell in place of a value.
                return e.getMessage();
            }
        }


        public IFieldFormatter.IFieldFormatterOptions getParserOptions() {
            return parserOptions.get();
        }

        public IFieldParser getParser() {
            // Casts the template's controller to IImportedField, so it assumes that controller
            // implements that interface.
            return ((IImportedField)template.get().getController()).getFieldParser();
        }

        public String getColumn() {
            return column.get();
        }

        public String getColumnValue() {
            return columnValue.get();
        }


        public SimpleObjectProperty<FieldTemplate> templateProperty() {
            return template;
        }

        public SimpleStringProperty previewProperty() {
            return preview;
        }
    }
}
