/*
 * Shows values that more than one library entry shares, and turns a picked value into a quick
 * filter for the library. The owner must call init first, then fills the list returned by
 * getNonUniqueFields. init binds visibility so the outer pane shows only while that list has
 * items, and the list and the message pane swap as the titled pane expands or collapses. Selecting
 * a value posts a SetLibraryQuickFilterEvent for the library's UUID, collapsing posts one with a
 * null filter, and onShowHideNonUniqueValues expands the pane again.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.filters.LibraryFilterByName;
import com.ixvara.mementofx.ui.NonUniqueValueListCell;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class NonUniqueEntriesController extends VBox {
    public TitledPane nonUniqueValuesPane;
    public ListView<LoadEntriesService.NonUniqueField> nonUniqueValuesPaneList;
    public HBox messagePane;
    /**
     * Owned here and handed out by getNonUniqueFields, so items the owner adds flow straight into
     * the list view and into the outer pane's visibility binding.
     */
    private ObservableList<LoadEntriesService.NonUniqueField> nonUniqueFields = FXCollections.observableArrayList();
    private String libUUID;

    public void init(VBox nonUniquePane, String libUUID) {
        this.libUUID = libUUID;

        // The pane is visible only while nonUniqueFields has at least one item; binding managed to
        // visible also takes it out of layout when hidden, so it leaves no gap.
        nonUniquePane.visibleProperty().bind(Bindings.isNotEmpty(nonUniqueFields));
        nonUniquePane.managedProperty().bind(nonUniquePane.visibleProperty());
        // The list shows only while the titled pane is expanded, and the message pane shows in
        // exactly the opposite case.
        nonUniqueValuesPane.visibleProperty().bind(nonUniqueValuesPane.expandedProperty());
        nonUniqueValuesPane.managedProperty().bind(nonUniqueValuesPane.visibleProperty());
        messagePane.visibleProperty().bind(nonUniqueValuesPane.visibleProperty().not());
        messagePane.managedProperty().bind(messagePane.visibleProperty());

        nonUniqueValuesPaneList.setCellFactory(listView -> new NonUniqueValueListCell());
        nonUniqueValuesPaneList.setItems(nonUniqueFields);
        nonUniqueValuesPaneList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Null arrives when the selection is cleared, including by the collapse listener
            // below, so no second event follows the null-filter event.
            if (newValue != null) {
                MementoApp.postEvent(new SetLibraryQuickFilterEvent(createFilterByNonUniqueValue(newValue), libUUID));
            }
        });
        nonUniqueValuesPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            // Collapsing the pane posts a null filter, which drops the filter set from the list
            // selection, and clears the selection so that picking the same value applies it again.
            if (!newValue) { //clear filter
                MementoApp.postEvent(new SetLibraryQuickFilterEvent(null, libUUID));
                nonUniqueValuesPaneList.getSelectionModel().clearSelection();
            }
        });
    }

    private ILibraryFilter createFilterByNonUniqueValue(LoadEntriesService.NonUniqueField nonUniqueField) {
        // The entry name has its own filter type; any other field gets an AND group with one item
        // comparing the value to the field's string value. For example, a field titled Color with
        // value Red gives a filter titled "Color: Red" with a fresh UUID.
        if (nonUniqueField.getField().getUuid().equals("name")) {
            return new LibraryFilterByName(nonUniqueField.getValue());
        }

        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND);
        group.getChilds().add(new LibraryFilter.FilterItem(nonUniqueField.getField().getUuid(),
                field -> nonUniqueField.getValue().equals(field.getStringValue())));

        return new LibraryFilter(MyUUIDGenerator.generate(),
                nonUniqueField.getField().getTitle() + ": " + nonUniqueField.getValue(),
                group);
    }
    public ObservableList<LoadEntriesService.NonUniqueField> getNonUniqueFields() {
        return nonUniqueFields;
    }

    /**
     * This handler only expands the pane; collapsing happens through the titled pane itself, which
     * triggers the filter reset in init.
     */
    public void onShowHideNonUniqueValues(ActionEvent actionEvent) {
        nonUniqueValuesPane.setExpanded(true);
    }
}
