/*
 * Carries a library's new sort order. The library is named only by its UUID, together with the
 * chosen SortOptions; both are fixed at construction.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.SortOptions;

/**
 * The sort order of a library's entries was changed from a view.
 */
public class ChangeLibrarySortEvent {
    private final String mLibUUID;
    private final SortOptions mSortOptions;

    public ChangeLibrarySortEvent(String libUUID, SortOptions sortOptions) {
        mLibUUID = libUUID;
        mSortOptions = sortOptions;
    }

    public String getLibUUID() {
        return mLibUUID;
    }

    public SortOptions getSortOptions() {
        return mSortOptions;
    }
}
