/*
 * Record of one step in an entry's history. Author, time, entry and changed fields are fixed at
 * construction. The origin and current flags start false and are set afterwards through setters
 * that return this, so calls can be chained.
 */
package com.ixvara.mementofx.history;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

/**
 * One revision in an entry's history: who made it and when, the entry as it was after it, and
 * the values of the fields the revision changed.
 */
public class EntryRevision {
    private final String mAuthor;
    private final long mTime;
    private final Entry mEntry;
    /**
     * The given list itself is kept, not a copy, so later changes to it show here.
     */
    private final List<EntryField> mChangedFields;
    private boolean mOrigin;
    private boolean mCurrent;

    public EntryRevision(String author, long time, Entry entry, List<EntryField> changedFields) {
        mAuthor = author;
        mTime = time;
        mEntry = entry;
        mChangedFields = changedFields;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Epoch milliseconds.
     */
    public long getTime() {
        return mTime;
    }

    public Entry getEntry() {
        return mEntry;
    }

    public List<EntryField> getChangedFields() {
        return mChangedFields;
    }

    /**
     * True for the revision that created the entry.
     */
    public boolean isOrigin() {
        return mOrigin;
    }

    public EntryRevision setOrigin(boolean origin) {
        mOrigin = origin;
        return this;
    }

    /**
     * True for the revision the entry is at now.
     */
    public boolean isCurrent() {
        return mCurrent;
    }

    public EntryRevision setCurrent(boolean current) {
        mCurrent = current;
        return this;
    }
}
