/*
 * Toolbar for the selected entry. init binds the button states to the access manager, the selected
 * entry and the favourite binding, and sets up report printing. Action handlers are attached later
 * through the set callbacks. Script action buttons are added to and cleared from their own box
 * separately.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

public class EntryActionToolbarController extends ToolBar  implements Initializable {

    public HBox entryScriptActions;
    public Button editEntryButton;
    public Button deleteEntryButton;
    public Button restoreEntryButton;
    public Button copyEntryButton;
    public Button addFavEntryButton;
    public Button removeFavEntryButton;
    public Button printButton;
    public MenuButton printButtonMenu;

    public EntryActionToolbarController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Removes every script button, so a caller can rebuild them, for example when the selection
     * changes.
     */
    public void clearActions() {
        entryScriptActions.getChildren().clear();
    }

    public void addScriptActionButton(Button actionButton) {
        entryScriptActions.getChildren().add(actionButton);
    }

    public EntryActionToolbarController init(LocalLibrary library,
                                             LibraryAccessManager libraryAccessManager,
                                             ReadOnlyObjectProperty<Entry> selectedEntry,
                                             BooleanBinding favorite) {

        // Edit and delete follow the manager's permissions; copy follows create permission.
        editEntryButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        deleteEntryButton.disableProperty().bind(libraryAccessManager.canDelete().not());

        // managed is bound to visible so a hidden button leaves no gap in the toolbar.
        restoreEntryButton.managedProperty().bind(restoreEntryButton.visibleProperty());
        restoreEntryButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        // status 1 marks an entry in the recycle bin
        restoreEntryButton.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> selectedEntry.getValue() != null && selectedEntry.getValue().getStatus() == 1,
                selectedEntry));

        copyEntryButton.disableProperty().bind(libraryAccessManager.canCreate().not());

        addFavEntryButton.managedProperty().bind(addFavEntryButton.visibleProperty());
        removeFavEntryButton.managedProperty().bind(removeFavEntryButton.visibleProperty());
        // Exactly one of the two favourite buttons is visible at any time.
        addFavEntryButton.visibleProperty().bind(favorite.not());
        removeFavEntryButton.visibleProperty().bind(favorite);

        printButton.managedProperty().bind(printButton.visibleProperty());
        printButtonMenu.managedProperty().bind(printButtonMenu.visibleProperty());
        // The menu is visible exactly when the single print button is hidden, so only one print
        // control shows.
        printButtonMenu.visibleProperty().bind(printButton.visibleProperty().not());

        optionReportButton(library, selectedEntry);
        return this;
    }


    public void optionReportButton(LocalLibrary library, ReadOnlyObjectProperty<Entry> selectedEntry) {
        // This list is handed to the report setup and updated in place on each selection change.
        // It holds the current entry, or nothing when no entry is selected.
        List<Entry> selectedEntryList = new ArrayList<>();
        if (selectedEntry.get() != null) {
            selectedEntryList.add(selectedEntry.get());
        }
        selectedEntry.addListener((observable, oldValue, newValue) -> {
            selectedEntryList.clear();
            if (newValue != null) {
                selectedEntryList.add(newValue);
            }
        });
        ReportTemplatesStorage.optionMenuButtons(library, selectedEntryList, printButton, printButtonMenu);
    }

    /**
     * Each setter replaces the button's earlier handler.
     */
    public void setEditCallback(EventHandler<ActionEvent> callback) {
        editEntryButton.setOnAction(callback);
    }

    public void setCopyCallback(EventHandler<ActionEvent> callback) {
        copyEntryButton.setOnAction(callback);
    }

    public void setDeleteCallback(EventHandler<ActionEvent> callback) {
        deleteEntryButton.setOnAction(callback);
    }

    public void setRestoreCallback(EventHandler<ActionEvent> callback) {
        restoreEntryButton.setOnAction(callback);
    }

    public void setAddToFavoriteCallback(EventHandler<ActionEvent> callback) {
        addFavEntryButton.setOnAction(callback);
    }

    public void setRemoveFromFavoriteCallback(EventHandler<ActionEvent> callback) {
        removeFavEntryButton.setOnAction(callback);
    }

}
