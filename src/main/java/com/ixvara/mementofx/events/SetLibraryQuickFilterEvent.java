/*
 * Carries a quick filter together with the UUID of the library whose entry list it applies to.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.filters.ILibraryFilter;

/**
 * Sets (or, with a null filter, clears) the quick filter of a library's entry list.
 */
public class SetLibraryQuickFilterEvent {
    /**
     * Null means the library's quick filter is removed rather than replaced.
     */
    private final ILibraryFilter mFilter;
    private final String mLibUUID;

    public SetLibraryQuickFilterEvent(ILibraryFilter filter, String libUUID) {
        mFilter = filter;
        mLibUUID = libUUID;
    }

    public ILibraryFilter getFilter() {
        return mFilter;
    }

    public String getLibUUID() {
        return mLibUUID;
    }
}
