/*
 * Implements the yes/no field type. It covers storage in the int content, a checkbox on the card
 * for viewing and editing, comparison, script values, default values, properties and a table
 * column of checkboxes. getBooleanValue is the single reader behind all of these, so a null or any
 * int other than 1 reads as no. Text input goes through parseBoolean, both in setCardEditValue and
 * in the nested parser.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.BooleanReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.BooleanUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

/**
 * A yes/no field, kept in the int content as 1 or 0; no value reads as no. Only "yes" counts as a
 * value: its text is the field's title, so an entry shows the title of each checked field.
 */
public class BooleanFieldController extends FieldControllerBase implements IImportedField {

    /**
     * Only these two values are ever written; any other stored int still reads as no.
     */
    private static final int VALUE_TRUE = 1;
    private static final int VALUE_FALSE = 0;

    @Override
    public String getTitle() {
        return "field.type.boolean";
    }

    @Override
    public String getCode() {
        return "ft_boolean";
    }

    public boolean getBooleanValue(EntryField field) {
        Integer value = field.getContent().getIntContent();
        // value == VALUE_TRUE unboxes the Integer, which is why the null check must come first.
        // Without it, a field that was never set would throw.
        return value != null && value == VALUE_TRUE;
    }

    private void setBooleanValue(EntryField field, boolean value) {
        field.getContent().setIntContent(value ? VALUE_TRUE : VALUE_FALSE);
    }

    @Override
    public String getStringValue(EntryField field) {
        // An unchecked field has no display text at all, not "false".
        return getBooleanValue(field) ? field.getTemplate().getTitle() : null;
    }

    @Override
    public String getRawStringValue(EntryField field) {
        // Unlike getStringValue, this always gives "true" or "false", so an unchecked field still
        // has raw text.
        return String.valueOf(getBooleanValue(field));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // An unchecked field counts as empty even when 0 was stored explicitly.
        return !getBooleanValue(field);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Boolean.compare puts no before yes, so an ascending sort lists unchecked entries first.
        return Boolean.compare(getBooleanValue(field1), getBooleanValue(field2));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(getBooleanValue(field));
        // Disabled so the card view cannot change the value; only createCardEdit gives a live
        // checkbox.
        checkBox.setDisable(true);
        // Opacity 1 overrides the faded look of a disabled control.
        checkBox.setStyle("-fx-opacity: 1");
        return checkBox;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(getBooleanValue(field));
        return checkBox;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        // Always writes 1 or 0, so after a save the field holds a value even if it was null
        // before.
        setBooleanValue(field, ((CheckBox) editNode).isSelected());
    }

    /**
     * A Boolean value is used as it is. Anything else is turned into text and read by
     * parseBoolean, so a null value becomes "null" and unchecks the box.
     */
    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        ((CheckBox) editNode).setSelected(value instanceof Boolean ? (Boolean) value : parseBoolean(String.valueOf(value)));
    }

    /**
     * A required yes/no field must be checked.
     */
    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty property) {
        // Bound rather than set once, so validity follows every later click on the box.
        property.bind(((CheckBox) editNode).selectedProperty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> listener) {
        ((CheckBox) editNode).selectedProperty().addListener((observable, oldValue, newValue) -> listener.call(field));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts get a Java boolean and never null, since an unset field reads as false.
        return getBooleanValue(field);
    }

    /**
     * The template's int content holds the default of new entries.
     */
    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // The template's int is copied as it is, null included. A template without a default
        // therefore gives new entries an unset field that reads as no.
        content.setIntContent(template.getContent().getIntContent());
        return content;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter fields) {
        // A stored default of null or anything other than 1 shows as unchecked. The setter then
        // writes 1 or 0 back to the template.
        Integer defaultValue = template.getContent().getIntContent();
        return new FieldPropertiesBuilder()
                .add("defaultValue", Boolean.class, defaultValue != null && defaultValue == VALUE_TRUE,
                        (Boolean value) -> template.getContent().setIntContent(value ? VALUE_TRUE : VALUE_FALSE))
                .addRequired(template)
                .addReadonly(template)
                .build();
    }

    @Override
    public boolean isCanBeUnique() {
        // With only two possible values, the field type does not offer a unique constraint.
        return false;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new BooleanReportFormatter();
    }

    @Override
    public IFieldParser getFieldParser() {
        return new BooleanFieldParser();
    }

    /**
     * "1" and the words BooleanUtils knows as yes ("true", "yes", "on", "y", "t") are yes, in any
     * case; anything else is no.
     */
    private static boolean parseBoolean(String value) {
        // Null text reads as no, because "1".equals(null) is false and
        // BooleanUtils.toBoolean(null) is false.
        return "1".equals(value) || BooleanUtils.toBoolean(value);
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Boolean> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(given -> {
            // A new property is built for each cell value. The checkbox writes into it, and its
            // listener saves the change.
            SimpleBooleanProperty property = new SimpleBooleanProperty(getBooleanValue(given.getValue().getField(field.getUuid())));
            // TableUtils builds the listener that, on each toggle, runs setBooleanValue with the
            // new state on the row's field.
            property.addListener(TableUtils.createOnChangeListener(library, given, field, (v, inst) -> setBooleanValue(inst, v)));
            return property;
        });
        // CheckBoxTableCell ties each cell's checkbox to the property from the value factory, so a
        // click reaches the listener above.
        column.setCellFactory(CheckBoxTableCell.forTableColumn(column));
        return column;
    }

    /**
     * Sets the field from text (CSV import, script attributes), read as parseBoolean does.
     */
    private static class BooleanFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {

        @Override
        public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) {
            // An unrecognised word such as "maybe" stores 0; no parse error is reported.
            field.getContent().setIntContent(parseBoolean(value) ? VALUE_TRUE : VALUE_FALSE);
        }
    }
}
