/*
 * Tells listeners that a library changed. It carries the library and whether the change was made
 * locally or came from the cloud. Whether the library is new is set afterwards by chaining.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

/**
 * A library's structure or descriptor changed.
 */
public class ChangeLibraryEvent {
    private final LocalLibrary mLibrary;
    private final boolean mLocally;
    /**
     * Not final and false by default, because only setNewLibrary marks a library as new after
     * construction.
     */
    private boolean mNewLibrary;

    /**
     * @param locally true when the change was made on this computer, false when it came from the
     *                cloud
     */
    public ChangeLibraryEvent(LocalLibrary library, boolean locally) {
        mLibrary = library;
        mLocally = locally;
    }

    public LocalLibrary getLibrary() {
        return mLibrary;
    }

    public boolean isLocally() {
        return mLocally;
    }

    public boolean isNewLibrary() {
        return mNewLibrary;
    }

    public ChangeLibraryEvent setNewLibrary(boolean newLibrary) {
        mNewLibrary = newLibrary;
        return this;
    }
}
