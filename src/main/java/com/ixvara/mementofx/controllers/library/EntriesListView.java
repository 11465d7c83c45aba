/*
 * Shows the entries as a flat JavaFX ListView that uses the caller's observable list as its items,
 * so changes to that list show without extra bookkeeping. Selection comes straight from the list's
 * selection model. init must run before onLoadEntries, which reads the library and access manager
 * that init stores. Drag moves only post a ChangeEntryOrderEvent; the list order is not changed
 * here.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

public class EntriesListView implements IEntriesView{
    ListView<Entry> entriesList = new ListView<Entry>();
    LocalLibrary library;
    private LibraryAccessManager accessManager;

    /**
     * Starts hidden; setVisible or the visible property shows it.
     */
    public EntriesListView() {
        entriesList.setStyle("-fx-background-insets: 0;");
        entriesList.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.library = library;
        this.accessManager = accessManager;
        // The view shares the caller's list, so adding, removing or reordering entries there
        // updates the rows directly.
        entriesList.setItems(entries);
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // A double click opens the editor for the selected entry only when the user may edit.
        entriesList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get()){
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });
        return entriesList;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // The options are read each time a cell is created, from the first entry then in the list.
        // Dragging is allowed only for manual sort order when canEditAny is true. Favorite and
        // comment markers are looked up per entry in the given collections.
        entriesList.setCellFactory(listView ->
                new EntriesListCell(
                        new EntriesListCellView.VisibleOptions()
                                .setThumb(isHaveListThumb())
                                .setColor(isHaveListColor())
                                .setEditableFields(getEditableFields())
                                .setDraggable(library.getSortOptions().isSortManually() && accessManager.canEditAny().get()),
                        contextMenu,
                        entry -> favorites.contains(entry.getUUID()),
                        entry -> ModelUtils.countEntryComments(entry, comments)
                ).setMoveListener((entry, from, to) -> MementoApp.postEvent(new ChangeEntryOrderEvent(entry, from, to))));
    }

    /**
     * With an empty list, no fields are editable and thumbnails and colors are off.
     */
    private List<Integer> getEditableFields() {
        return entriesList.getItems().size() > 0 ? entriesList.getItems().get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    private boolean isHaveListThumb(){
        return (entriesList.getItems().size() > 0) && entriesList.getItems().get(0).isHaveThumb();
    }

    private boolean isHaveListColor(){
        return (entriesList.getItems().size() > 0) && entriesList.getItems().get(0).isHaveColor();
    }

    @Override
    public void refresh() {
        UIUtils.forceListRefreshOn(entriesList);
    }

    @Override
    public void refresh(Entry entry) {
        final ObservableList<Entry> items = entriesList.getItems();
        int index = items.indexOf(entry);
        if (index >= 0){
            // Setting the same object still fires a replace change, which redraws that row. When
            // it is the only row, the list takes the replace for new contents and drops the
            // selection, so the selection is put back.
            boolean selected = entriesList.getSelectionModel().isSelected(index);
            items.set(index, entry);
            if (selected && !entriesList.getSelectionModel().isSelected(index)) {
                entriesList.getSelectionModel().select(index);
            }
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        entriesList.getSelectionModel().select(index);
        entriesList.getFocusModel().focus(index);
        entriesList.scrollTo(Math.max(0, index - 1));
    }

    @Override
    public void clearSelection() {
        entriesList.getSelectionModel().clearSelection();
    }

    @Override
    public void selectAll() {
        entriesList.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return entriesList.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        // Both getters return the selection model's own live properties, so they change as the
        // selection does.
        return entriesList.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return entriesList.getSelectionModel().getSelectedItems();
    }

    @Override
    public void setVisible(boolean visible) {
        entriesList.setVisible(visible);
    }
}
