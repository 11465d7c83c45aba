/*
 * Edits the aggregation rules of a set of field templates as one ordered list. init loads the
 * items that AggrBuilder derives from the templates, and every add, remove or reorder of the list
 * triggers save. save renumbers the items by position and writes each aggregating template's items
 * back as JSON. Adding, editing (by double click or context menu) and deleting go through dialogs.
 * Editing an existing item does not change the list's membership, so onEditItem refreshes the
 * cells and saves explicitly. initialize runs before init and only wires the buttons.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.IAggrField;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.AggrItemDialog;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public class EditFieldAggregationsController extends VBox implements Initializable {
    public ListView<AggrBuilder.FieldAggrItem> aggrList;
    public Button upItemButton;
    public Button downItemButton;
    public Button deleteItemButton;

    private List<FieldTemplate> templates;
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        BindingUtils.bindingMoveButtonsToList(upItemButton, downItemButton, aggrList);
        // Delete is enabled only while a row is selected.
        deleteItemButton.disableProperty().bind(Bindings.isNull(aggrList.getSelectionModel().selectedItemProperty()));
    }

    public void init(List<FieldTemplate> templates) {
        this.templates = templates;

        aggrList.setItems(FXCollections.observableArrayList(
                new AggrBuilder(templates).getAggrItems()));

        aggrList.setCellFactory(listView -> new AggrListItem());

        // This fires on structural changes such as add, remove, replace or reorder, so those are
        // saved immediately. It does not fire when fields inside an item change.
        aggrList.getItems().addListener((ListChangeListener<AggrBuilder.FieldAggrItem>) observable ->  save());

        aggrList.setOnMouseClicked(event -> {
            // A double click opens the editor only over a selected row. The null argument is fine
            // because onEditItem ignores its event.
            if (event.getClickCount() == 2 && aggrList.getSelectionModel().getSelectedItem() != null)
                onEditItem(null);
        });
    }

    private void save() {
        // Renumbering first keeps each line number equal to the list index. For example, after the
        // item at index 2 moves up, it gets 1 and the item it passed gets 2.
        reorderAggrItems();
        // Only templates whose controller implements IAggrField are rewritten. Their items are
        // collected in list order.
        templates.stream().filter(t -> t.getController() instanceof IAggrField).forEach(t -> {
            List<AggrItem> aggrItem = getByTemplate(t);
            // A template left with no items gets null rather than an empty JSON array.
            t.setAggrJson(aggrItem.isEmpty() ? null : ModelUtils.gson.toJson(aggrItem.toArray(new AggrItem[aggrItem.size()]), AggrItem[].class));
        });
    }

    private List<AggrItem> getByTemplate(FieldTemplate template) {
        // Items are matched by identity, so they must hold the same FieldTemplate instances as
        // templates.
        return aggrList.getItems().stream()
                .filter(i -> i.getTemplate() == template)
                .map(i -> i.getAggrItem()).collect(Collectors.toList());
    }

    private ContextMenu createContextMenu() {
        return new ContextMenu(
                UIUtils.createMenuItem("edit", null, event -> onEditItem(event)),
                UIUtils.createMenuItem("delete", null, event -> onDeleteItemButton(event))
        );
    }

    private void onEditItem(ActionEvent actionEvent) {
        // The dialog receives the selected item object. A confirmed result is not reinserted; the
        // list is only refreshed and saved.
        AggrItemDialog aggrItemDialog = new AggrItemDialog(templates, aggrList.getSelectionModel().getSelectedItem());
        aggrItemDialog.setTitle(CommonStrings.getString("aggregation.edit"));
        aggrItemDialog.showAndWait().ifPresent(item -> {
            UIUtils.forceListRefreshOn(aggrList);
            save();
        });
    }

    private void reorderAggrItems() {
        int order = 0;
        for (AggrBuilder.FieldAggrItem item : aggrList.getItems()) {
            item.getAggrItem().setLineNumber(order++);
        }
    }


    public void onAddItem(ActionEvent actionEvent) {
        // The new item is seeded with the current size, the index it would take at the end. Adding
        // it fires the list listener, which saves.
        AggrItemDialog aggrItemDialog = new AggrItemDialog(templates, new AggrBuilder.FieldAggrItem(aggrList.getItems().size()));
        aggrItemDialog.setTitle(CommonStrings.getString("aggregation.add"));
        aggrItemDialog.showAndWait().ifPresent(item -> aggrList.getItems().add(item));
    }

    public void onDeleteItemButton(ActionEvent actionEvent) {
        AggrBuilder.FieldAggrItem selectedItem = aggrList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString("aggregation.delete.confirmation"), getAggrItemTitle(selectedItem)));
        // Removing the item fires the list listener and saves. Cancelling leaves the list
        // unchanged.
        if (alert.showAndWait().get() == ButtonType.OK) {
            aggrList.getItems().remove(selectedItem);
        }
    }

    private String getAggrItemTitle(AggrBuilder.FieldAggrItem item) {
        // An unrecognized function code shows the localized "unknown" text instead of failing.
        IAggrFunction<?> function = AggrBuilder.getFunctionByCode(item.getAggrItem().getFunctionCode());

        return String.format(CommonStrings.getString("aggregation.item.title"),
                (function != null ? function.getTitle() : CommonStrings.getString("unknown")),
                item.getTemplate().getTitle());
    }

    private class AggrListItem extends ListCell<AggrBuilder.FieldAggrItem> {
        @Override
        protected void updateItem(AggrBuilder.FieldAggrItem item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells clear both text and menu, so a reused cell does not keep the previous
            // row's context menu.
            if (isEmpty()) {
                setContextMenu(null);
                setText(null);
            } else {
                setText(getAggrItemTitle(item));
                setContextMenu(createContextMenu());
            }
        }
    }
}
