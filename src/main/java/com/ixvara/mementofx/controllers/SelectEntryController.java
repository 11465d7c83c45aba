/*
 * Dialog for picking entries from one library. setLibrary must run after initialize: it starts
 * loading every entry of the library, scopes the search to it and shows the Create button when
 * creating is allowed. An empty query reloads the full list; any other text searches. Both results
 * pass through the optional selectionFilter. Choosing with OK, a double-click, or saving a new
 * entry in this library stores selectedEntries and closes the window. Cancelling leaves
 * selectedEntries null for getSelectedEntries.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

public class SelectEntryController extends BorderPane implements Initializable {
    public Button createButton;

    @FXML
    Button okButton;

    private LoadEntriesService loadEntriesService;
    private SearchService searchService = new SearchService();

    @FXML
    ListView<Entry> entriesList;

    @FXML
    TextField queryField;

    private LocalLibrary library;
    private Predicate<Entry> selectionFilter;

    private List<Entry> selectedEntries;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        entriesList.setCellFactory(listView -> new EntriesListCell(
                new EntriesListCellView.VisibleOptions(), null, entry -> false,  null));

        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The list is hidden while it has no items.
        entriesList.visibleProperty().bind(Bindings.size(entriesList.getItems()).isNotEqualTo(0));

        queryField.textProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Clearing the query restores the full library listing rather than searching
                    // for empty text.
                    if (StringUtils.isEmpty(newValue)) {
                        loadEntriesService.restart();
                    } else {
                        searchService.search(newValue);
                    }
                });

        // OK stays disabled until at least one entry is selected.
        okButton.disableProperty().bind(Bindings.size(entriesList.getSelectionModel().getSelectedItems()).isEqualTo(0));

        entriesList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && entriesList.getSelectionModel().getSelectedItem() != null) {
                // A double-click returns only the clicked entry, even in multiple-selection mode.
                selectedEntries = Collections.singletonList(entriesList.getSelectionModel().getSelectedItem());
                close();
            }
        });

        // Subscribing to the event bus is what delivers ChangeEntryEvent to onChangeEntryEvent.
        MementoApp.app.getEventBus().subscribe(this);
    }

    public void setLibrary(LocalLibrary library) {
        this.library = library;
        loadEntriesService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), null);
        loadEntriesService.setOnSucceeded(event -> onLoadEntries(event));
        loadEntriesService.start();

        // Search results are limited to this dialog's library.
        searchService.setFilter(Collections.singleton(library.getUuid()));
        searchService.setOnSucceeded(event -> onSearchEntries(event));

        LibraryAccessManager lac = LibraryAccessManager.get(library.getUuid());
        createButton.setVisible(lac.canCreate().get());
        // Tying managed to visible means a hidden Create button takes no layout space.
        createButton.setManaged(createButton.isVisible());
    }

    public void setSelectionFilter(Predicate<Entry> selectionFilter) {
        this.selectionFilter = selectionFilter;
    }

    public void setSelectionMode(boolean multiple) {
        entriesList.getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    }

    private void onSearchEntries(WorkerStateEvent workerStateEvent) {
        showEntries(searchService.getValue());
    }

    private void onLoadEntries(WorkerStateEvent workerStateEvent) {
        showEntries(loadEntriesService.getValue().getEntries());
    }

    private void showEntries(List<Entry> entries) {
        // Filtering at display time keeps excluded entries out of the list, so they cannot be
        // selected.
        entriesList.getItems().setAll(selectionFilter == null ? entries : entries.stream()
                .filter(selectionFilter)
                .collect(Collectors.toList()));
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    private void close() {
        ((Stage)entriesList.getScene().getWindow()).close();
    }

    public void onSelect(ActionEvent actionEvent) {
        selectedEntries = entriesList.getSelectionModel().getSelectedItems();
        close();
    }

    /**
     * Returns null when the dialog was closed without a choice.
     */
    public List<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    public void createEntry(ActionEvent actionEvent) {
        // Opens the editor on an empty entry built from the library's fields; saving it as new
        // triggers onChangeEntryEvent, which returns it.
        MementoApp.app.openEditEntry(library, Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // Only newly created entries of this library close the dialog; other changes are ignored.
        if (e.isNewEntry() && e.getEntry().getLibUUID().equals(library.getUuid())) {
            selectedEntries = Collections.singletonList(e.getEntry());
            close();
        }
    }
}
