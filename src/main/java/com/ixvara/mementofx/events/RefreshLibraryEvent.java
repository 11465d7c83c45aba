/*
 * Asks listeners to redraw a library's entries, carrying the library object itself rather than
 * only its UUID.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

/**
 * The entries shown for a library must be redrawn.
 */
public class RefreshLibraryEvent {
    private final LocalLibrary mLibrary;

    public RefreshLibraryEvent(LocalLibrary library) {
        mLibrary = library;
    }

    public LocalLibrary getLibrary() {
        return mLibrary;
    }
}
