/*
 * Runs full-text searches as the query changes and shows the results in a list. Selecting a result
 * renders the entry beside the list. A check list limits the search to chosen libraries, and its
 * first item stands for all libraries. A double-click or the Edit menu item opens the editor when
 * the library's access rules allow it. ChangeEntryEvent handling swaps updated entries into the
 * current results through an index map rebuilt after every search. The ignoreFilterChangeEvents
 * flag mutes the check listener while checks are changed in code.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.CheckComboBox;

public class SearchController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {
    @FXML
    VBox toolbarContent;
    @FXML
    CheckComboBox<Object> librariesFilter;
    @FXML
    AnchorPane entryContainer;
    @FXML
    ListView<Entry> resultList;
    @FXML
    TextField queryField;

    private MainController mainController;
    private SearchService searchService;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Maps an entry UUID to its position in resultList; rebuilt from each successful search
     * result.
     */
    private Map<String,Integer> entriesIndexMap;
    /**
     * Set while checks are changed programmatically so librariesFilterChanged does not react to
     * its own changes.
     */
    private boolean ignoreFilterChangeEvents = false;

    public void initialize(URL location, ResourceBundle resources) {
        searchService = new SearchService();
        // Starts unrestricted, matching the "all libraries" item checked below.
        searchService.setFilterAll();
        searchService.setOnSucceeded(event -> onSeachResult(event));

        // Every change of the query text starts a new search.
        queryField.textProperty().addListener(
                (observable, oldValue, newValue) -> searchService.search(newValue));

        resultList.setCellFactory(listView -> new EntriesListCell(
                new EntriesListCellView.VisibleOptions().setPlaceIcon(true),
                new ContextMenu(createEntryControlMenuItems()),
                entry -> Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID()),
                null));

        resultList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> openViewEntry(newValue));
        resultList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && getSelectedItem() != null) {
                editSelected();
            }
        });

        // The item list mixes one label string at index 0 with LocalLibrary objects, hence the
        // Object element type.
        librariesFilter.getItems().add(CommonStrings.getString("search.all_libraries"));
        librariesFilter.getItems().addAll(Database.DB.listEnabledLibraries());
        librariesFilter.getCheckModel().check(0);
        librariesFilter.getCheckModel().getCheckedIndices().addListener((ListChangeListener) this::librariesFilterChanged);
    }

    @SuppressWarnings("unchecked")
    private void librariesFilterChanged(ListChangeListener.Change change) {
        // Checks and unchecks made below fire this listener again; the flag stops that recursion.
        if (ignoreFilterChangeEvents) return;
        ignoreFilterChangeEvents = true;
        while (change.next()) {
            // index 0 is the "all libraries" item
            if (change.getAddedSubList().contains(0)) {
                // Checking "all libraries" clears every other check and drops the library
                // restriction.
                librariesFilter.getCheckModel().clearChecks();
                librariesFilter.getCheckModel().check(0);
                searchService.setFilterAll();
            }
            else {
                // Checking a library while "all libraries" is checked unchecks index 0; for
                // example, checking index 2 leaves only that library checked and filtered.
                librariesFilter.getCheckModel().clearCheck(0);
                searchService.setFilter(getSelectedFilterLibraries());
            }
        }

        // Re-runs the current query under the new filter.
        searchService.search(queryField.getText());

        ignoreFilterChangeEvents = false;
    }

    private Set<String> getSelectedFilterLibraries() {
        return librariesFilter.getCheckModel().getCheckedItems().stream()
                .filter(i -> i instanceof LocalLibrary)
                .map(l -> (LocalLibrary)l)
                .map(LocalLibrary::getUuid)
                .collect(Collectors.toSet());
    }

    /**
     * Checks only the library with the given UUID and restricts the search to it without
     * re-running the query; the filter is set even if no item matches.
     */
    public void setFilterLibrary(String libUUID) {
        ignoreFilterChangeEvents = true;
        librariesFilter.getCheckModel().clearChecks();
        librariesFilter.getItems().stream()
                .filter(i -> i instanceof LocalLibrary)
                .map(l -> (LocalLibrary)l)
                .filter(l -> l.getUuid().equals(libUUID))
                .forEach(l -> librariesFilter.getCheckModel().check(l));
        searchService.setFilter(Collections.singleton(libUUID));
        ignoreFilterChangeEvents = false;
    }

    private void editSelected() {
        Entry entry = getSelectedItem();
        LocalLibrary library = Database.DB.libraries().get(entry.getLibUUID());
        // Edit rights are checked for this single entry; without them the editor is not opened.
        LibraryAccessManager lam = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
        if (lam.canEdit().get()) MementoApp.app.openEditEntry(library, entry);
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // Entries that are not in the current results are ignored.
        Integer index = entriesIndexMap.get(e.getEntry().getUUID());
        if (index != null) {
            resultList.getItems().set(index, e.getEntry());
        }
    }

    private void openViewEntry(Entry entry) {
        if (entry == null) {
            entryContainer.getChildren().clear();
        }
        else {
            entryLayoutBuilder = new EntryLayoutBuilder(Database.DB.libraries().get(entry.getLibUUID()),
                    new EntryLayoutBuilder.ViewEntryFieldBuilder(),
                    () -> openViewEntry(entry),
                    "view_entry_layout_type");
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    private void onSeachResult(WorkerStateEvent workerStateEvent) {
        // A run that ends up cancelled is started again instead of showing its value.
        if (searchService.isCanceled()) {
            searchService.reset();
            searchService.start();
        }
        else {
            resultList.getItems().setAll(searchService.getValue());
            entriesIndexMap = ModelUtils.createIndexMap(searchService.getValue());
        }
    }

    /**
     * Builds new items on each call, so the context menu and the main menu get separate instances;
     * both stay disabled unless exactly one entry is selected.
     */
    private MenuItem[] createEntryControlMenuItems() {
        return new MenuItem[] {
                UIUtils.createMenuItem("entry.show_in_library", null,
                        event -> mainController.showEntry(getSelectedItem()),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null),
                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN),
                        event -> editSelected(),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null)};
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(createEntryControlMenuItems());
    }

    private Entry getSelectedItem() {
        return resultList.getSelectionModel().getSelectedItem();
    }

    @Override
    public void setMainController(MainController controller) {
        mainController = controller;
    }
}
