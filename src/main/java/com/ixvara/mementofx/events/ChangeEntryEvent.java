/*
 * Carries an entry that was created or saved to its listeners. Options are set by chaining:
 * whether only the row needs redrawing, and which single field changed. A listener that holds the
 * entries ListView can call applyToListView to swap the changed entry in.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

/**
 * An entry was created or saved.
 */
public class ChangeEntryEvent {
    private final Entry mEntry;
    private final boolean mNewEntry;
    /**
     * False unless set. Listeners therefore get a full change by default, not just a redraw.
     */
    private boolean mOnlyRefreshList;
    private FieldTemplate mChangeField;

    public ChangeEntryEvent(Entry entry, boolean newEntry) {
        mEntry = entry;
        mNewEntry = newEntry;
    }

    public Entry getEntry() {
        return mEntry;
    }

    public boolean isNewEntry() {
        return mNewEntry;
    }

    public boolean isOnlyRefreshList() {
        return mOnlyRefreshList;
    }

    /**
     * True when the entry list only needs to redraw the entry instead of reloading the library.
     */
    public ChangeEntryEvent setOnlyRefreshList(boolean onlyRefreshList) {
        mOnlyRefreshList = onlyRefreshList;
        return this;
    }

    /**
     * The single field that changed, when the change came from editing one field; otherwise null.
     */
    public FieldTemplate getChangeField() {
        return mChangeField;
    }

    public ChangeEntryEvent setChangeField(FieldTemplate changeField) {
        mChangeField = changeField;
        return this;
    }

    /**
     * Replaces the list's item for this entry (matched by UUID) with the changed entry.
     */
    public void applyToListView(ListView<Entry> listView) {
        ObservableList<Entry> items = listView.getItems();
        // indexOf compares by equals, so the row is found even when the list holds another
        // instance of the entry. set then fires a replace change for that row. An entry that is
        // not in the list, such as a new one, leaves the list untouched.
        int index = items.indexOf(mEntry);
        if (index >= 0) {
            items.set(index, mEntry);
        }
    }
}
