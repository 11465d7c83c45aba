/*
 * Contract for a pluggable view that shows a library's entries: init builds the Node over the
 * shared entry list, onLoadEntries supplies the context menu, attached fields, templates and
 * comments, and the remaining methods let callers refresh, drive selection, toggle visibility and
 * observe the current selection.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

public interface IEntriesView {

    Node init(ObservableList<Entry> entries, LocalLibrary localLibrary, LibraryAccessManager remoteSyncAccessor);
    /**
     * Optional hook; the default ignores the template map.
     */
    default void onSetupFields(Map<String,FieldTemplate> templateMap) {};
    void onLoadEntries(final ContextMenu entryContextMenu, ObservableSet<String> attachedFields, Map<String,FieldTemplate> templateMap, ObservableList<EntryCommentModel3> comments);
    void refresh();
    void refresh(Entry refreshEntry);
    void select(int selectedIndex, String entryUUID);
    void selectAll();
    void clearSelection();
    BooleanProperty visible();
    ReadOnlyObjectProperty<Entry> getSelectedEntry();
    ObservableList<Entry> getSelectedEntries();
    /**
     * By default a view keeps no state, so this returns null and onRestoreState ignores whatever
     * it is handed back.
     */
    default Object onSaveState() {return null;}
    default void onRestoreState(final Object state) {}
    void setVisible(boolean visible);

    default void onChangeStatusFilter() {}
}
