/*
 * Helpers that write table cell edits into an entry's field for a given field template and table
 * behaviour tweaks. Both edit helpers give Entry.editField a rollback action that puts the same
 * entry back into its row, so the table redraws the stored value.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import javafx.scene.control.skin.TableHeaderRow;

import java.util.function.BiConsumer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableUtils {

    public static <T> EventHandler<TableColumn.CellEditEvent<Entry, T>> createOnEditHandler(LocalLibrary library, FieldTemplate fieldTemplate, BiConsumer<T, EntryField> saver) {
        return event -> {
            Entry entry = event.getRowValue();
            editField(library, fieldTemplate, saver, event.getNewValue(), entry, () -> {
                // Re-setting the row fires a replace change on the items list, so the table
                // re-renders the row from the entry.
                event.getTableView().getItems().set(event.getTablePosition().getRow(), entry);
            });
        };
    }

    private static <T> void editField(LocalLibrary library, FieldTemplate fieldTemplate, BiConsumer<T, EntryField> saver, T newValue, Entry entry, Runnable onRollback) {
        // Finds this template's field instance on the entry by its UUID.
        EntryField fieldInstance = entry.getField(fieldTemplate.getUuid());
        entry.editField(library, fieldInstance, newValue, saver, onRollback);
    }

    public static <T> ChangeListener<? super T> createOnChangeListener(final LocalLibrary library, final TableColumn.CellDataFeatures<Entry, T> cellData, final FieldTemplate fieldTemplate, final BiConsumer<T, EntryField> saver) {
        return (observable, oldValue, newValue) -> {
            editField(library, fieldTemplate, saver, newValue, cellData.getValue(), () -> {
                // The change listener has no table position, so the row is found by searching the
                // items for the entry.
                cellData.getTableView().getItems().set(cellData.getTableView().getItems().indexOf(cellData.getValue()), cellData.getValue());
            });
        };
    }

    /**
     * Отключает возможность изменять порядок колонок.
     * @param tableView таблица для которой нужно отключить перемещение колонок.
     * @param <T> тип элемента
     */
    public static <T> void disableColumnReorder(TableView<T> tableView) {
        // The header row is looked up only after the first width change, which happens once the
        // table is laid out.
        tableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                TableHeaderRow header = (TableHeaderRow) tableView.lookup("TableHeaderRow");
                // Whenever a drag starts reordering, it is switched straight back off, so columns
                // stay in place.
                header.reorderingProperty().addListener((observable1, oldValue1, newValue1) -> {
                    header.setReordering(false);
                });
                // The listener removes itself so the header listener is attached only once.
                tableView.widthProperty().removeListener(this);
            }
        });
    }


}
