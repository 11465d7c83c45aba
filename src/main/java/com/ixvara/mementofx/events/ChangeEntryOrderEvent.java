/*
 * Reports that an entry was dragged within a manually sorted list. It holds the entry with its old
 * and new positions, all fixed at construction.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.Entry;

/**
 * An entry was moved in a manually sorted list from one position to another.
 */
public class ChangeEntryOrderEvent {
    private final Entry mEntry;
    private final int mFrom;
    private final int mTo;

    /**
     * from and to are stored as given; no range is checked here.
     */
    public ChangeEntryOrderEvent(Entry entry, int from, int to) {
        mEntry = entry;
        mFrom = from;
        mTo = to;
    }

    public Entry getEntry() {
        return mEntry;
    }

    public int getFrom() {
        return mFrom;
    }

    public int getTo() {
        return mTo;
    }
}
