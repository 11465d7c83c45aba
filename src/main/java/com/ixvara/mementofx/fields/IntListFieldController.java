/*
 * Integer field picked from an inclusive range of whole numbers. The template's int content holds
 * the default mode (empty, current year or fixed value), its real content holds the fixed value,
 * and its string content holds IntegerListOptions as JSON (min, max, direct_input). Card combo
 * boxes and table columns both build their items from those options. An editable combo is read
 * from its typed text and a non-editable one from its selection. The options are deserialized
 * fresh on every use, and each setter saves the whole object back as JSON.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntListFieldController extends IntFieldController {

    /**
     * Default-mode codes stored in the template's int content.
     */
    public static final int INTEGER_LIST_DEFAULT_EMPTY = 0;
    public static final int INTEGER_LIST_DEFAULT_YEAR = 1;
    public static final int INTEGER_LIST_DEFAULT_VALUE = 2;

    @Override
    public String getTitle() {
        return "field.type.int_list";
    }

    @Override
    public String getCode() {
        return "ft_int_list";
    }

    @Override
    public Node createCardEdit(EntryField field, Pane panel) {
        IntegerListOptions options = getIntegerListOptions(field.getTemplate());

        ComboBox<Integer> comboBox = new ComboBox<>();
        // Direct input makes the combo editable, so values outside the range can be typed.
        comboBox.setEditable(options.allowDirectInput);
        comboBox.getItems().addAll(options.createList());
        setEditWidth(field, comboBox);
        setEditComboBoxValue(comboBox, field.getContent().getIntContent());
        return comboBox;
    }

    private void setEditComboBoxValue(ComboBox<Integer> comboBox, Integer numberValue) {
        if (numberValue != null) {
            // A value found in the list is selected; any other value, e.g. 150 for a 0..100 range,
            // goes into the editor as text.
            if (comboBox.getItems().contains(numberValue)) {
                comboBox.getSelectionModel().select(numberValue);
            } else { //input direct number value
                comboBox.getEditor().setText(numberValue.toString());
            }
        }
    }

    @Override
    public void setCardEditValue(EntryField entryField, Node node, Object value) {
        ComboBox<Integer> comboBox = (ComboBox<Integer>)node;
        if (value instanceof Number) {
            // Numbers are truncated to int before being shown.
            setEditComboBoxValue(comboBox, ((Number)value).intValue());
        } else if (value instanceof String) {
            // create a Pattern object
            Pattern p = Pattern.compile("[-]?[0-9]*\\.?[0-9]+");

            // now create a matcher object from Pattern
            Matcher m = p.matcher((String)value);
            //for find first number of string
            if (m.find()) {
                setEditComboBoxValue(comboBox, NumberUtils.toInt(m.group()));
            }
        }
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // An unknown mode code falls through to the default branch and leaves the content empty.
        switch (getDefaultValueType(template)) {
            case INTEGER_LIST_DEFAULT_YEAR:
                content.setIntContent(getNowYear());
                break;
            case INTEGER_LIST_DEFAULT_VALUE:
                // A null real value gives 0, and any fraction is dropped.
                content.setIntContent(ObjectUtils.defaultIfNull(template.getContents().get(0).getRealContent(), 0).intValue());
                break;
            case INTEGER_LIST_DEFAULT_EMPTY:
            default:
                break;
        }
        return content;
    }

    private int getNowYear() {
        // Uses the calendar for the default time zone and locale.
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        try {
            ComboBox<Integer> comboBox = (ComboBox<Integer>)node;
            if (comboBox.isEditable()) {
                // Integer.valueOf does not trim or accept empty text, so "" or " 7" throw
                // NumberFormatException and the catch below stores null.
                field.getContent().setIntContent(Integer.valueOf(comboBox.getEditor().getText()));
            } else {
                // With nothing selected, this stores null.
                field.getContent().setIntContent(comboBox.getSelectionModel().getSelectedItem());
            }
        } catch (NumberFormatException e) {
            field.getContent().setIntContent(null);
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validProperty) {
        ComboBox<Integer> comboBox = (ComboBox<Integer>) node;
        // Validity follows the same source that saveCardEdit reads; non-empty text can still fail
        // to parse and save null.
        if (comboBox.isEditable()) {
            validProperty.bind(comboBox.getEditor().textProperty().isNotEmpty());
        } else {
            validProperty.bind(comboBox.getSelectionModel().selectedItemProperty().isNotNull());
        }
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField entryField, Callback<EntryField, Void> changeListener) {
        ComboBox<Integer> comboBox = (ComboBox<Integer>) node;
        // The editable flag is read once, when the listener is attached, matching the source
        // saveCardEdit reads.
        if (comboBox.isEditable()) {
            comboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                changeListener.call(entryField);
            });
        } else {
            comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                changeListener.call(entryField);
            });
        }
    }

    private IntegerListOptions getIntegerListOptions(FieldTemplate template) {
        // Each call returns a new object, so setters change that copy and then save it over the
        // template JSON.
        return ModelUtils.gson.fromJson(template.getContent().getStringContent(), IntegerListOptions.class);
    }

    private int getDefaultValueType(FieldTemplate template) {
        // A null mode counts as 0, the empty default.
        return ObjectUtils.defaultIfNull(template.getContent().getIntContent(), 0).intValue();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {

        IntegerListOptions intListOptions = getIntegerListOptions(template);

        return new FieldPropertiesBuilder()
                .add("start", Integer.class, intListOptions.minValue, (Integer value) -> {
                    getIntegerListOptions(template).setMinValueAndSave(template, value);
                })
                .add("end", Integer.class, intListOptions.maxValue, value -> {
                    getIntegerListOptions(template).setMaxValueAndSave(template, value);
                })
                .add("allowDirectInput", Boolean.class, intListOptions.allowDirectInput, (Boolean value) -> {
                    getIntegerListOptions(template).setAllowDirectInputAndSave(template, value);
                })
                .addHint(template)
                .add("defaultValue",String.class,
                        template.getContent().getRealContent() != null ? String.valueOf(template.getContent().getRealContent().intValue()) : null,value -> {
                    // Parsed text sets the fixed value and switches to fixed-value mode. Clearing
                    // it falls back to empty only when fixed-value mode is active, so the year
                    // mode is kept.
                    template.getContent().setRealContent(com.ixvara.mementofx.utils.NumberUtils.parseDoubleSafe(value));
                    if (template.getContent().getRealContent() != null) {
                        template.getContent().setIntContent(INTEGER_LIST_DEFAULT_VALUE);
                    } else if (getDefaultValueType(template) == INTEGER_LIST_DEFAULT_VALUE) {
                        template.getContent().setIntContent(INTEGER_LIST_DEFAULT_EMPTY);
                    }
                })
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("thousandsSeparator", Boolean.class, getNumberJsonOptions(template).groupSeparator, (Boolean value) -> {
                    saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(value));
                })
                .build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        // On top of the base content: empty default mode, and JSON from a new options object,
        // giving range 0..100 without direct input.
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        content.setIntContent(INTEGER_LIST_DEFAULT_EMPTY);
        content.setStringContent(ModelUtils.gson.toJson(new IntegerListOptions()));
        return content;
    }

    @Override
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions options) {
        // Increment and decrement buttons are hidden, since values come from the list.
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(final FieldTemplate field, LocalLibrary library) {
        final FieldTableColumn<Number> column = new FieldTableColumn<>(field);
        // The cell value is the raw int content, which may be null.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getField(field.getUuid()).getContent().getIntContent()));

        final IntegerListOptions integerListOptions = getIntegerListOptions(field);
        // The item list is built once per column and shared by all its cells, so later option
        // changes appear only after the column is created again.
        ObservableList<Number> values = FXCollections.observableArrayList(integerListOptions.createList());
        column.setCellFactory(param -> {
            ComboBoxTableCell<Entry, Number> cell = new ComboBoxTableCell<>(new NumberStringConverter(), values);
            cell.setComboBoxEditable(integerListOptions.allowDirectInput);
            return cell;
        });
        // Commits go through setDoubleValue, which truncates to int.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> setDoubleValue(inst, v.doubleValue())));
        return column;
    }

    public static class IntegerListOptions implements Serializable {
        private static final long serialVersionUID = -2956863319507657568L;

        /**
         * These initializers are the values a new IntegerListOptions starts with.
         */
        private @SerializedName("min") int minValue = 0;
        private @SerializedName("max") int maxValue = 100;
        private @SerializedName("direct_input") boolean allowDirectInput = false;

        private List<Integer> createList() {
            // The range is inclusive, e.g. 1..3 gives [1, 2, 3], with one boxed Integer for each
            // value.
            if (minValue > maxValue) return Collections.emptyList();

            List<Integer> values = new ArrayList<>();
            for (int i = minValue; i <= maxValue; i++) {
                values.add(i);
            }
            return values;
        }

        public void setMinValueAndSave(FieldTemplate template, int minValue) {
            this.minValue = minValue;
            save(template);
        }

        public void setMaxValueAndSave(FieldTemplate template, int maxValue) {
            this.maxValue = maxValue;
            save(template);
        }

        public void setAllowDirectInputAndSave(FieldTemplate template, boolean allowDirectInput) {
            this.allowDirectInput = allowDirectInput;
            save(template);
        }

        public void save(FieldTemplate template) {
            // Writes all three options at once, replacing the template's whole string content.
            template.getContent().setStringContent(ModelUtils.gson.toJson(this));
        }
    }
}
