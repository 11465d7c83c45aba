/*
 * Implements a field type whose entries can hold several choice items at once. The selection is
 * stored in the field content string as item codes joined by commas, for example "3,7". Reads go
 * through getSelectedItemCodes, and every writer joins codes with "," again: card edit save, the
 * CSV parser callback, table commits and menu toggles. Display text instead joins the matching
 * items with a delimiter from the template's JSON options, which defaults to ", ". The card editor
 * is an HBox whose first child is a CheckComboBox, and all editor helpers reach the control
 * through that layout.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MultiChoiceFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.MultiChoiceFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.mozilla.javascript.Scriptable;

public class MultiChoiceFieldController extends ChoiceFieldControllerBase implements IMultipleValuesFieldType {
    @Override
    public String getTitle() {
        return "field.type.multichoice";
    }

    @Override
    public String getCode() {
        return "ft_multy_str_list";
    }

    @Override
    public String getStringValue(EntryField field) {
        // Uses the template's display delimiter, not the comma of the stored form.
        return getStringValue(field, getMultiJsonOptions(field.getTemplate()).getDelimiter());
    }

    public String getStringValue(EntryField field, String deli) {
        // Resolves the stored codes to items and joins the items' toString values with deli.
        List<ChoiceItem> itemList = listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field));
        return StringUtils.join(itemList, deli);
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Emptiness is judged on the raw stored string, so codes that no longer match any item
        // still count as a value.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Always 0, so every pair of values compares as equal; isSorted also reports false.
        return 0;
    }

    public Set<Integer> getSelectedItemCodes(EntryField field) {
        String stringContent = field.getContent().getStringContent();
        if( StringUtils.isEmpty(stringContent)) {
            return Collections.emptySet();
        }

        // Each comma-separated part is trimmed and parsed as an int, so "3, 7" gives {3, 7}. A
        // non-numeric part throws NumberFormatException. Duplicates collapse and the stored order
        // is not kept, because the result is a set.
        return Arrays.stream(stringContent.split(",")).map(c -> Integer.parseInt(c.trim())).collect(Collectors.toSet());
    }

    @Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane modalDialog) {
        ChoiceItems itemList = listItems(field.getTemplate());
        List<ChoiceItem> selectedItems = itemList.getByCodes(getSelectedItemCodes(field));

        CheckComboBox<ChoiceItem> comboBox = new CheckComboBox<>(FXCollections.observableArrayList(itemList.list()));
        // Checks each stored item in the new control; the method then returns the combo box's own
        // item list, so changes to that list show up in the control.
        selectedItems.forEach(i -> comboBox.getCheckModel().check(i));

        // getCheckComboBox always reads child 0, so this relies on hBox having no earlier
        // children.
        hBox.getChildren().add(comboBox);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(comboBox, Priority.ALWAYS);

        return comboBox.getItems();
    }

    @Override
    public void saveCardEdit(Node editView, EntryField field) {
        // Writes the checked codes joined by ","; with nothing checked the content becomes "",
        // which isEmptyValue treats as empty.
        field.getContent().setStringContent(getCheckedItemCodes(editView).collect(Collectors.joining(",")));
    }

    protected Stream<String> getCheckedItemCodes(Node editView) {
        CheckComboBox<ChoiceItem> choiceBox = getCheckComboBox(editView);
        return choiceBox.getCheckModel().getCheckedItems().stream().map(i -> String.valueOf(i.code));
    }

    @Override
    public boolean bindEditValidator(Node editView, BooleanProperty property) {
        // The binding keeps the property true only while at least one item is checked.
        property.bind(Bindings.size(getCheckComboBox(editView).getCheckModel().getCheckedItems()).isNotEqualTo(0));
        return true;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate fieldTemplate) {
        FieldContent content = new FieldContent();

        ChoiceItems choiceItems = listItems(fieldTemplate);
        // Preselects the items flagged defaultValue; with none flagged the content is "".
        content.setStringContent(choiceItems.list().stream()
            .filter(c -> c.defaultValue)
            .map(c -> String.valueOf(c.code))
            .collect(Collectors.joining(",")));

        return content;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public IFieldFilter getFilter() {
        return new MultiChoiceFieldFilter();
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate masterField) {
        // Values are code strings, the same form that getViewDependMasterValues returns, so
        // edit-time and view-time dependency checks compare like with like.
        return getCheckedItemCodes(editView).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField field) {
        return getSelectedItemCodes(field).stream().map(String::valueOf).collect(Collectors.toSet());
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField editedField, Callback<EntryField, Void> callback) {
        // Fires on each check or uncheck and passes the edited field, not the new selection, so
        // the callback must read the editor itself.
        getCheckComboBox(editView).getCheckModel().getCheckedItems().addListener((ListChangeListener<? super ChoiceItem>) observable -> callback.call(editedField));
    }

    @Override
    public Object getJavaScriptValue(EntryField entryField, Scriptable javaScriptScope) {
        ChoiceItems itemList = listItems(entryField.getTemplate());
        List<String> selected = itemList.getByCodes(getSelectedItemCodes(entryField)).stream()
            .map(ChoiceItem::toString)
            .collect(Collectors.toList());

        // Scripts see the items' string forms, not their numeric codes.
        return new ScriptableList(javaScriptScope, selected);
    }

    @Override
    public IFieldParser getFieldParser() {
        // The callback stores the parsed items as comma-joined codes, the same format saveCardEdit
        // writes.
        return new ChoiceFieldParser(true, (field, choiceItems) ->
            field.getContent().setStringContent(choiceItems.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(","))));
    }

    @Override
    public IFieldExporter getExporter() {
        return new MultiChoiceFieldExporter();
    }

    @Override
    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions() {
        return new ChoiceItemsListController.ChoiceItemsListOptions(true, false, false);
    }

    @Override
    protected List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, MenuButton menuButton) {
        final Set<Integer> selectedItems = getSelectedItemCodes(field);

        // Only items that pass dependency filtering get a menu item; each one carries its code as
        // user data, which the reset callback below reads back.
        return filterItemsByDepends(entry, field, listItems(field.getTemplate()).list()).map(choiceItem -> {
                CheckMenuItem menuItem = new CheckMenuItem(choiceItem.title);
                menuItem.setUserData(choiceItem.code);
                menuItem.setMnemonicParsing(false);
                menuItem.setSelected(selectedItems.contains(choiceItem.code));

                menuItem.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                    // Re-reads the codes from the field when the toggle happens, instead of using
                    // the snapshot taken when the menu was built, because earlier toggles may have
                    // changed the content.
                    final Set<Integer> currentCodes = getSelectedItemCodes(field);
                    // Skips the edit when the stored content already matches the new check state.
                    // This happens, for example, when the reset callback below calls setSelected,
                    // so no second editField starts.
                    if((Boolean)newValue && currentCodes.contains(choiceItem.code) ||
                       !((Boolean)newValue) && !currentCodes.contains(choiceItem.code)) {
                        return ;
                    }

                    final Set<Integer> codes = new HashSet<>(currentCodes);
                    if((Boolean)newValue) {
                        codes.add(choiceItem.code);
                    } else {
                        codes.remove(choiceItem.code);
                    }
                    // The code set built above is written as comma-joined codes. The final
                    // callback resets every menu item's check to currentCodes, and its casts
                    // assume that each item is a CheckMenuItem with Integer user data.
                    entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, newValue, (b, inst) -> {
                        inst.getContent().setStringContent(codes.stream().map(String::valueOf).collect(Collectors.joining(",")));
                    }, () -> menuButton.getItems().forEach(i -> ((CheckMenuItem)i).setSelected(currentCodes.contains((Integer)i.getUserData()))));
                });

                return menuItem;
            }).collect(Collectors.toList());
    }

    @Override
    public void setCardEditValue(EntryField field, Node editView, Object value) {
        // Clears the checks first, so a null value leaves the editor with nothing checked.
        getCheckComboBox(editView).getCheckModel().clearChecks();

        if(value == null) {
            return;
        }

        try {
            // Parses value.toString() as comma-separated choices. Items handed to the add listener
            // are appended to the combo's list before the callback checks them. A parse error is
            // printed, and the checks stay cleared.
            new ChoiceFieldParser(true, (field1, choiceItems) ->
                choiceItems.forEach(c -> getCheckComboBox(editView).getCheckModel().check(c)))
                .setItemAddListener(item -> getCheckComboBox(editView).getItems().add(item))
                .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));

        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        ChoiceItems itemList = listItems(field.getTemplate());
        return itemList.getByCodes(getSelectedItemCodes(field)).stream().map(ChoiceItem::toString).collect(Collectors.toList());
    }

    @Override
    public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
        return MultyFieldJsonOptions.class;
    }

    public MultyFieldJsonOptions getMultiJsonOptions(FieldTemplate template) {
        return (MultyFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate fieldTemplate, ILibraryFieldsGetter controller) {
        // Adds a "delimiter" property. Each change reads the current options, sets the new
        // delimiter and saves the options back to the template.
        return super.fieldPropertiesBuilder(fieldTemplate, controller)
                .add("delimiter", String.class, getMultiJsonOptions(fieldTemplate).getDelimiter(),
                        s -> saveJsonOptions(fieldTemplate, getMultiJsonOptions(fieldTemplate).setDelimiter(s))
                );
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        // Allows inner export only from another multi-choice field, subclasses included.
        return type instanceof MultiChoiceFieldController;
    }

    private CheckComboBox<ChoiceItem> getCheckComboBox(Node editView) {
        final HBox hBox = (HBox) editView;
        // Unchecked cast; an editView with any other layout throws ClassCastException here.
        return (CheckComboBox<ChoiceItem>) hBox.getChildren().get(0);
    }

    @Override
    protected void addItemToCardEdit(Node editView, ChoiceItem item) {
        final CheckComboBox<ChoiceItem> checkComboBox = getCheckComboBox(editView);
        // Takes a snapshot of the checked items before the item list changes. Every earlier item
        // plus the new one is then checked again, so the new item ends up selected alongside the
        // old ones.
        final List<ChoiceItem> selected = new ArrayList<>(checkComboBox.getCheckModel().getCheckedItems());
        checkComboBox.getItems().add(item);
        selected.add(item);
        selected.forEach(checkComboBox.getCheckModel()::check);
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // Each row's cell value is a fresh observable list of the selected items, rebuilt from
        // that row's stored codes.
        FieldTableColumn<ObservableList<ChoiceItem>> column = new FieldTableColumn<>(field);

        final ChoiceItems list = listItems(field);
        column.setCellFactory(tableColumn -> new CheckComboBoxTableCell<>(null, FXCollections.observableArrayList(list.list())));
        column.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                FXCollections.observableArrayList(list.getByCodes( getSelectedItemCodes(cellData.getValue().getField(field.getUuid()))))));

        // A commit writes the edited items back as comma-joined codes, the same stored format the
        // rest of the class reads.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) ->
            inst.getContent().setStringContent(
                    val.stream()
                            .map(i -> i.code)
                            .map(String::valueOf)
                            .collect(Collectors.joining(","))
            )));

        return column;
    }

    /**
     * JSON options for this field type; a delimiter left null falls back to ", " when read through
     * getDelimiter.
     */
    public static class MultyFieldJsonOptions extends FieldControllerBase.FieldJsonOptionBase {
        public String delimiter;

        public String getDelimiter() {
            return delimiter!=null?delimiter:", ";
        }

        public MultyFieldJsonOptions setDelimiter(String delimiter) {
            this.delimiter = delimiter;
            // Returns this, so fieldPropertiesBuilder can pass the updated options straight to
            // saveJsonOptions.
            return this;
        }
    }
}
