/*
 * Edits how one autofill source maps its field keys onto library field numbers, kept as key and
 * number pairs in a table. init fills the table from the source rules, keeping only entries whose
 * value parses to a known template number, and wires the two cell factories, the delete-button
 * state and an optional language chooser. Adding goes through a dialog whose result is written to
 * the source item and then replaces or appends a table row by key, while deleting removes the key
 * from the source item and then the selected row. Both handlers use sourceItem and templates, so
 * init must run first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.AddAutofillSourceFieldDialog;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import javafx.util.StringConverter;

import org.apache.commons.lang3.math.NumberUtils;

public class EditAutofillController extends VBox {
    public TableView<Pair<String, Integer>> autofillTable;
    public TableColumn<Pair<String, Integer>, String> sourceColumn;
    public TableColumn<Pair<String, Integer>, String> fieldColumn;
    public Button addItemButton;
    public Button deleteItemButton;
    public ChoiceBox<String> languageChoice;
    private EditLibraryFieldsController.AutofillSourceItem sourceItem;
    private List<FieldTemplate> templates;

    public void init(EditLibraryFieldsController.AutofillSourceItem source, List<FieldTemplate> templates) {
        this.sourceItem = source;
        this.templates = templates;

        // Collectors.toMap throws IllegalStateException if two templates share a number.
        Map<Integer, FieldTemplate> templatesMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getNumber, t -> t));

        StringConverter<AutoFillSourceField> sourceTitleConverter = sourceItem.source.getSourceFieldTitleConverter();
        // The title comes from the source's own converter, and "Missing" is shown when the key no
        // longer matches any listed source field.
        sourceColumn.setCellValueFactory(cellData -> {
            // Listed for each row, as a script source lists the keys mapped so far, new ones too.
            AutoFillSourceField field = sourceItem.source.findFieldByFullCode(sourceItem.source.listDesktopSourceFields(sourceItem.rules), cellData.getValue().getKey());
            return new ReadOnlyStringWrapper(field != null ? sourceTitleConverter.toString(field) : "Missing");
        });

        // Rows built in init pass the containsKey filter below, so their number has a template
        // here.
        fieldColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(templatesMap.get(cellData.getValue().getValue()).getTitle()));

        // Delete is disabled while nothing is selected, which lets onDeleteAutofill read the
        // selected item without a null check.
        deleteItemButton.disableProperty().bind(autofillTable.getSelectionModel().selectedItemProperty().isNull());

        // NumberUtils.createInteger returns null for a null value, and containsKey(null) is false,
        // so such entries are dropped. For example, an entry mapping "title" to "12" becomes the
        // pair ("title", 12) only if some template has number 12.
        autofillTable.setItems(FXCollections.observableArrayList(
                source.rules._autoFillMap.entrySet().stream()
                        .filter(e -> templatesMap.containsKey(NumberUtils.createInteger(e.getValue())))
                        .map(e -> new Pair<>(e.getKey(), NumberUtils.createInteger(e.getValue())))
                        .collect(Collectors.toList())));

        // language choice
        if(languageChoice != null) {
            languageChoice.setVisible(sourceItem.source.isSupportLangOption());
            // Managed follows visible so a hidden chooser takes no layout space.
            languageChoice.setManaged(languageChoice.isVisible());
            if(languageChoice.isVisible()) {
                languageChoice.setItems(FXCollections.observableArrayList(sourceItem.source.listLanguages()));
                languageChoice.setConverter(TextUtils.creteStringConverter(l -> {
                    // A tag such as "en-US" becomes new Locale("en", "US"), and a tag without a
                    // dash such as "fr" gets an empty country.
                    String[] langParts = l.split("-");
                    return new Locale(langParts[0], langParts.length > 1 ? langParts[1] : "").getDisplayName();
                }));
                // The current language is selected before the listener is added, so this initial
                // selection does not call setLang.
                languageChoice.getSelectionModel().select(sourceItem.rules.getLang(sourceItem.source.listLanguages()));
                languageChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                        sourceItem.setLang(newValue));
            }
        }
    }

    protected EditLibraryFieldsController.AutofillSourceItem getSourceItem() {
        return sourceItem;
    }


    public void onDeleteAutofill(ActionEvent actionEvent) {
        // The key is read before the row is removed, because removal clears the selection.
        String sourceFieldKey = autofillTable.getSelectionModel().getSelectedItem().getKey();
        sourceItem.remove(sourceFieldKey);
        autofillTable.getItems().remove(autofillTable.getSelectionModel().getSelectedItem());
    }

    public void onAddAutofill(ActionEvent actionEvent) {
        // The last argument tells the dialog whether the source is a JavaScriptSource. A cancelled
        // dialog yields an empty Optional, so nothing changes.
        new AddAutofillSourceFieldDialog(sourceItem.source, sourceItem.rules, templates,
                sourceItem.source instanceof JavaScriptSource)
                .showAndWait().ifPresent(this::onEditSourceRule);
    }

    /**
     * Keys are unique in the table: adding ("title", 5) when ("title", 12) is listed replaces that
     * row at the same index, otherwise the pair is appended. Either way the new pair is then
     * selected.
     */
    private void onEditSourceRule(Pair<String, Integer> pair) {
        sourceItem.add(pair.getKey(), pair.getValue());

        Optional<Pair<String, Integer>> exists =
                autofillTable.getItems().stream().filter(p -> p.getKey().equals(pair.getKey())).findFirst();

        if(exists.isPresent()) {
            autofillTable.getItems().set(autofillTable.getItems().indexOf(exists.get()), pair);
        } else {
            autofillTable.getItems().add(pair);
        }
        autofillTable.getSelectionModel().select(pair);
    }
}
