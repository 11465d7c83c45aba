/*
 * Reports that a library's entries were pulled from the cloud. It carries the library UUID, the
 * rights the pull returned and the time of the last comment, all fixed at construction.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.LibraryRightModel3;

/**
 * Entries of a library were pulled from the cloud.
 */
public class PullEntriesEvent {
    private final String mLibUUID;
    private final LibraryRightModel3 mRight;
    private final long mLastCommentTime;

    /**
     * @param right the user's rights as pulled, or null when the pull brought none
     */
    public PullEntriesEvent(String libUUID, LibraryRightModel3 right, long lastCommentTime) {
        mLibUUID = libUUID;
        mRight = right;
        mLastCommentTime = lastCommentTime;
    }

    public String getLibUUID() {
        return mLibUUID;
    }

    /**
     * Returns null when the pull carried no rights, so callers must handle that case.
     */
    public LibraryRightModel3 getRight() {
        return mRight;
    }
}
