/*
 * Shows the library's entries in a JavaFX TableView whose columns are rebuilt from the visible
 * field templates on each onLoadEntries. Column widths and visibility are read from and written
 * back to per-library integer options in the database. Sort order flows both ways: saved library
 * sort options are applied to the columns, and user sort changes are posted as
 * ChangeLibrarySortEvent instead of sorting the rows. When the library sorts manually, a handle
 * column and row drag-and-drop let the user reorder entries, posting ChangeEntryOrderEvent. init
 * must run before onLoadEntries, which reads the access manager and library it stores.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.ui.table.ManualSortTableCell;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Pair;

public class EntriesTableView implements IEntriesView {
    /**
     * Width used when no width is stored for a column.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 160;

    public TableView<Entry> tableView = new TableView<>();
    private LibraryAccessManager accessManager;
    private LocalLibrary library;

    public EntriesTableView() {
        tableView.getStyleClass().add("entries_table");
        tableView.setVisible(false);
        tableView.setEditable(true);
        tableView.setTableMenuButtonVisible(true);

        // Keeps columns in their built order, so the manual sort column stays first.
        TableUtils.disableColumnReorder(tableView);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.accessManager = accessManager;
        this.library = library;

        // The table shows the given list itself, so drag-and-drop reordering changes that list
        // directly.
        tableView.setItems(entries);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        return tableView;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // Only fields the access manager lets this user see get columns, ordered by
        // FieldTemplate's natural ordering.
        List<FieldTemplate> columnFields = accessManager.visibleFields(fields).values().stream().sorted().collect(Collectors.<FieldTemplate>toList());

        //пока колонки перестраиваются, события сортировки просто поглощаем
        tableView.setOnSort(event -> {
            event.consume();
        });

        tableView.getColumns().clear();
        tableView.setContextMenu(contextMenu);

        // The manual sort column is added first and only in manual sort mode.
        if (library.getSortOptions().isSortManually()) {
            tableView.getColumns().add(createManualSortColumn());
        }

        // Options are keyed by prefix plus field UUID; one map read serves all columns.
        final Map<String, Integer> options = Database.DB.libraryOptionsInt(library.getUuid());
        columnFields.forEach(f-> tableView.getColumns().add(createColumn(f, options)));

        // Runs while the handler above still swallows sort events, so restoring the saved sort
        // does not post it back as a change.
        setSortsToColumns(fields);

        // Consuming the event stops TableView from applying its own sort policy; the rows are
        // reordered only by whatever handles the posted event.
        tableView.setOnSort(event -> {
            MementoApp.postEvent(new ChangeLibrarySortEvent(library.getUuid(), createSortsFromColumns()));
            event.consume();
        });

        // Manual mode is checked as each row is created, so only rows made in that mode accept
        // reorder drags.
        tableView.setRowFactory(view -> {
            TableRow<Entry> row = new TableRow<>();
            if (library.getSortOptions().isSortManually()) {
                initDragDrop(row);
            }
            return row;
        });
    }

    /**
     * ManualSortHelper decides whether a drag is a reorder within this table; the dragboard's URL
     * holds the dragged entry's UUID, as the comparisons below rely on.
     */
    private void initDragDrop(TableRow<Entry> row) {
        row.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (ManualSortHelper.isOrderDragEvent(db, tableView)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        // Dims the row under the pointer, except the dragged entry's own row.
        row.setOnDragEntered(event -> {
            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView) && row.getItem()!=null &&
                    !event.getDragboard().getUrl().equals(row.getItem().getUUID())) {
                row.setOpacity(0.3);
            }
        });

        row.setOnDragExited(event -> {
            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView) && row.getItem()!=null &&
                    !event.getDragboard().getUrl().equals(row.getItem().getUUID())) {
                row.setOpacity(1);
            }
        });

        row.setOnDragDropped(event -> {
            // Drops on empty rows are ignored.
            if (row.getItem()==null) return;

            Dragboard db = event.getDragboard();
            boolean dropped = false;

            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView)) {
                row.setOpacity(1);
                final String draggedEntryId = db.getUrl();
                final ObservableList<Entry> items = tableView.getItems();
                // Positions are found by UUID; -1 means the entry is no longer in the list.
                final int draggedIdx = IntStream.range(0, items.size())
                        .filter(i -> draggedEntryId.equals(items.get(i).getUUID())).findFirst().orElse(-1);
                final String entryId = row.getItem().getUUID();
                final int thisIdx = IntStream.range(0, items.size())
                        .filter(i -> entryId.equals(items.get(i).getUUID()))
                        .findFirst()
                        .orElse(-1);

                // Example: items A..F, drag B (1) onto E (4): removing B shifts the rest, and
                // inserting at 4 gives A,C,D,E,B,F, so moving down lands after the target;
                // dragging E onto B gives A,E,B,C,D,F, before it.
                if (thisIdx!=-1 && draggedIdx!=-1 && thisIdx!=draggedIdx) {
                    Entry draggedEntry = items.remove(draggedIdx);
                    items.add(thisIdx, draggedEntry);
                    tableView.getSelectionModel().clearAndSelect(thisIdx);
                    dropped = true;

                    MementoApp.postEvent(new ChangeEntryOrderEvent(draggedEntry, draggedIdx, thisIdx));
                }
            }

            // Stays false when the drag was not a reorder or the row was dropped on itself.
            event.setDropCompleted(dropped);
            event.consume();
        });

        row.setOnDragDone(event -> {
            event.consume();
        });
    }

    /**
     * Narrow handle column fed with the entry UUID; not sortable, so it never enters the sort
     * order.
     */
    private TableColumn<Entry, ?> createManualSortColumn() {
        TableColumn<Entry, String> column = new TableColumn<>();
        column.setCellFactory(param -> new ManualSortTableCell());
        column.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getUUID()));
        column.setPrefWidth(38);
        column.setSortable(false);
        return column;
    }

    /**
     * Each saved pair is field UUID to direction, 1 meaning ascending and anything else
     * descending; pairs whose field or column is missing are skipped.
     */
    private void setSortsToColumns(Map<String,FieldTemplate> fields) {
        tableView.getSortOrder().clear();
        library.getSortOptions().getSort().forEach(s-> {
            FieldTemplate sortField = fields.get(s.getKey());
            if (sortField!=null) {
                findColumnByTemplate(sortField).ifPresent(c-> {
                    c.setSortType((s.getValue())==1? TableColumn.SortType.ASCENDING: TableColumn.SortType.DESCENDING);
                    tableView.getSortOrder().add(c);
                });
            }
        });
    }

    /**
     * Inverse of setSortsToColumns: 1 for ascending and 2 otherwise. Every column in the sort
     * order carries a FieldTemplate as user data, because only field columns are sortable.
     */
    private SortOptions createSortsFromColumns() {
        SortOptions sortOptions = new SortOptions();
        tableView.getSortOrder().forEach(c-> sortOptions.getSort().add(
                new Pair<>(((FieldTemplate)c.getUserData()).getUuid(),
                        (c.getSortType()== TableColumn.SortType.ASCENDING)? 1: 2)));
        return sortOptions;
    }

    /**
     * The instanceof check skips the manual sort column, which has no user data.
     */
    private Optional<TableColumn<Entry,?>> findColumnByTemplate(FieldTemplate template) {
        return tableView.getColumns().stream().filter(c-> c.getUserData() instanceof FieldTemplate && ((FieldTemplate)c.getUserData()).getUuid().equals(template.getUuid())).findFirst();
    }

    private TableColumn<Entry,?> createColumn(FieldTemplate field, Map<String, Integer> options) {
        TableColumn<Entry, ?> column = field.getController().createTableColumn(field, library);
        //включаем редактирование полей
        column.editableProperty().bind(
                accessManager.canEdit().and(Bindings.createBooleanBinding(()-> accessManager.isFieldEditable(field))));
        //размер
        column.setPrefWidth(options.getOrDefault("table_column_width_"+field.getUuid(), DEFAULT_COLUMN_WIDTH));
        // Visibility is stored as 1 or 0; with no stored value the column is shown.
        column.setVisible(options.getOrDefault("table_column_visibly_"+field.getUuid(), 1)==1);
        //и добавление слушателей для сохранения размера между запусками
        column.widthProperty().addListener((observable, oldValue, newValue) -> {
            saveTableColumnWidth(field, newValue);
        });
        //и добавление слушателей для сохранения видимости колонки
        column.visibleProperty().addListener((observable, oldValue, newValue) -> {
            saveTableColumnVisibility(field, newValue);
        });
        //навесим данных
        column.setUserData(field);
        //включим сортировку или отключим
        column.setSortable(field.getController().isSorted());
        return column;
    }

    /**
     * Visibility changes are committed at once, while width changes, which fire repeatedly during
     * a resize, go through lateCommit.
     */
    private void saveTableColumnVisibility(FieldTemplate field, boolean newValue) {
        final Map<String, Integer> options = Database.DB.libraryOptionsInt(library.getUuid());
        options.put("table_column_visibly_" +field.getUuid(), newValue?1:0);
        Database.DB.commit();
    }

    private void saveTableColumnWidth(FieldTemplate field, Number newValue) {
        final Map<String, Integer> options = Database.DB.libraryOptionsInt(library.getUuid());
        options.put("table_column_width_" +field.getUuid(), newValue.intValue());
        Database.DB.lateCommit();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void refresh(Entry entry) {
        // Lookup uses equals; setting the same entry back fires a replace change so its row
        // redraws. Entries not in the list are ignored.
        int row = tableView.getItems().indexOf(entry);
        if (row!=-1) {
            tableView.getItems().set(row, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        tableView.getSelectionModel().select(index);
        tableView.getFocusModel().focus(index);
        // Scrolls so the row above is at the top, leaving the selected row one below; index 0
        // clamps to 0.
        tableView.scrollTo(Math.max(0, index - 1));
    }

    @Override
    public void selectAll() {
        tableView.getSelectionModel().selectAll();
    }

    @Override
    public void clearSelection() {
        tableView.getSelectionModel().clearSelection();
    }

    @Override
    public BooleanProperty visible() {
        return tableView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        // Selection comes straight from the table's selection model, unlike the map view, which
        // keeps its own.
        return tableView.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return tableView.getSelectionModel().getSelectedItems();
    }

    @Override
    public void setVisible(boolean visible) {
        tableView.setVisible(visible);
    }
}
