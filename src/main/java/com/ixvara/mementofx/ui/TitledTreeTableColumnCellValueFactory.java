/*
 * Supplies the text of a tree table name column whose rows hold mixed value types. It checks the
 * row value's type to choose the title source, and falls back to toString for any other value.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

/**
 * Name column of a tree table whose rows hold titled objects (fields, option items) and entry
 * pages. Pages show their own title.
 */
public class TitledTreeTableColumnCellValueFactory implements Callback<TreeTableColumn.CellDataFeatures<Object, String>, ObservableValue<String>> {

    @Override
    public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<Object, String> cellData) {
        // The row's TreeItem holds the value; the column's own value type is not used.
        Object value = cellData.getValue().getValue();
        if (value instanceof ITitledObject) {
            // Checked first, so a value that is both titled and a page shows getTitle.
            return new ReadOnlyStringWrapper(((ITitledObject) value).getTitle());
        } else if (value instanceof EntryPages.EntryPage) {
            return new ReadOnlyStringWrapper(((EntryPages.EntryPage) value)._title);
        }
        // A null value gives a null text, and so an empty cell.
        return new ReadOnlyStringWrapper(value != null ? value.toString() : null);
    }
}
