/*
 * Edits a library's list of prefilled entries: add, copy, delete, reorder, and edit the selected
 * entry in an editor loaded from FXML. Each list item is a PrefillEntryModel holding a name
 * property and a working copy of the field content. When the selection changes, the listener saves
 * the outgoing item's edits from its editor and then shows an editor for the new item.
 * getPrefillEntries saves the current selection and builds fresh PrefillEntry objects ordered by
 * list position; init must run once before the button handlers.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class PrefilledEntriesController extends BorderPane {
    public Button deleteEntryButton;
    public Button copyEntryButton;
    public Button upEntryButton;
    public Button downEntryButton;
    public ListView<PrefillEntryModel> entriesList;
    public StackPane prefillEntryContainer;

    public void init(LocalLibrary library) {
        // Entries for this library are loaded from the database and sorted by PrefillEntry's
        // natural ordering before wrapping.
        entriesList.getItems().addAll(
                Database.DB.prefilled(library.getUuid())
                        .values().stream().sorted().map(PrefillEntryModel::new).collect(Collectors.toList()));

        entriesList.setCellFactory(listView -> new PrefillEntryListItemCell());
        entriesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // updateContent must run while editController is still set, and clearing that
            // reference afterwards stops later calls from reading a discarded editor.
            prefillEntryContainer.getChildren().clear();
            if (oldValue != null) {
                oldValue.updateContent();
                oldValue.editController = null;
            }
            if (newValue != null) {
                prefillEntryContainer.getChildren().add(createPrefillEntryNodes(library, newValue));
            }
        });

        BindingUtils.bindingMoveButtonsToList(upEntryButton, downEntryButton, entriesList);
        deleteEntryButton.disableProperty().bind(Bindings.isNull(entriesList.getSelectionModel().selectedItemProperty()));
        copyEntryButton.disableProperty().bind(Bindings.isNull(entriesList.getSelectionModel().selectedItemProperty()));
    }

    public List<PrefillEntry> getPrefillEntries() {
        // The selected item's edits live only in its editor until the selection changes, so they
        // are pulled in here first or they would be lost.
        PrefillEntryModel selected = entriesList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            selected.updateContent();
        }
        List<PrefillEntry> entries = entriesList.getItems().stream().map(PrefillEntryModel::createEntry).collect(Collectors.toList());
        // Order is rewritten from list position, so moves made with the up and down buttons are
        // kept; three items get orders 0, 1 and 2.
        for (int i = 0; i<entries.size(); i++) {
            entries.get(i).setOrder(i);
        }
        return entries;
    }

    private Node createPrefillEntryNodes(LocalLibrary library, PrefillEntryModel entry) {
        FXMLLoaderHelper<EditPrefillEntryController> helper = new FXMLLoaderHelper<>("/views/edit_prefill_entry.fxml");
        helper.getController().init(library, entry);
        // Stored on the model so that updateContent can read this editor when the selection moves
        // away or when the entries are collected.
        entry.editController = helper.getController();

        return new AnchorPane(helper.getLayout());
    }

    public void onAddEntryButton(ActionEvent actionEvent) {
        PrefillEntry item = new PrefillEntry();
        item.setUuid(MyUUIDGenerator.generate());
        // The name pattern gets one more than the current count, so with three entries the new one
        // gets 4.
        item.setName(String.format(CommonStrings.getString("prefilled.name"), entriesList.getItems().size() + 1));

        PrefillEntryModel itemModel = new PrefillEntryModel(item);
        entriesList.getItems().add(itemModel);
        entriesList.getSelectionModel().select(itemModel);
    }

    public void onDeleteEntryButton(ActionEvent actionEvent) {
        PrefillEntryModel selectedItem = entriesList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("prefilled.delete.confirmation"), selectedItem.nameProperty().get()));
        // The entry is removed only when the user confirms with OK; the delete button is disabled
        // without a selection, so selectedItem is set here.
        if (alert.showAndWait().get() == ButtonType.OK) {
            entriesList.getItems().remove(selectedItem);
        }
    }

    @SuppressWarnings("unchecked")
    public void onCopyEntryButton(ActionEvent actionEvent) {
        PrefillEntryModel selectedItem = entriesList.getSelectionModel().getSelectedItem();
        // The editor's content is saved first so the copy includes unsaved edits; the copy gets a
        // new UUID and its content is serialized to JSON.
        selectedItem.updateContent();
        PrefillEntry item = new PrefillEntry();
        item.setUuid(MyUUIDGenerator.generate());
        item.setContent(ModelUtils.gson.toJson(selectedItem.getContent()));
        item.setName(selectedItem.nameProperty().getValue() + " " + CommonStrings.getString("copy_item_postfix"));

        PrefillEntryModel itemModel = new PrefillEntryModel(item);
        entriesList.getItems().add(itemModel);
        entriesList.getSelectionModel().select(itemModel);
    }

    /**
     * Wraps a PrefillEntry for the list, holding the editable name and its own HashMap of content,
     * so edits reach the stored form only through createEntry.
     */
    public static class PrefillEntryModel {
        private PrefillEntry entry;
        private StringProperty name;
        private Map<String, FieldContent> content;
        private EditPrefillEntryController editController;

        public PrefillEntryModel(PrefillEntry entry) {
            this.entry = entry;
            this.name = new SimpleStringProperty(entry.getName());
            this.content = new HashMap<>(entry.getContentMap());
        }

        public StringProperty nameProperty() {
            return name;
        }

        public Map<String, FieldContent> getContent() {
            return content;
        }

        /**
         * Keeps the original UUID and writes the current name and the content as JSON; order is
         * left for getPrefillEntries to set.
         */
        public PrefillEntry createEntry() {
            PrefillEntry entry = new PrefillEntry();
            entry.setUuid(this.entry.getUuid());
            entry.setName(name.getValue());
            entry.setContent(ModelUtils.gson.toJson(this.content));

            return entry;
        }

        public void updateContent() {
            if (editController != null) {
                content = editController.getContent();
            }
        }
    }

    private static class PrefillEntryListItemCell extends ListCell<PrefillEntryModel> {
        @Override
        protected void updateItem(PrefillEntryModel item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so the binding to the previous item's name is dropped before
            // binding to the new one.
            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                textProperty().bind(item.nameProperty());
            }
        }
    }
}
