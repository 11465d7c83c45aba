/*
 * An immutable message holding the library id and the comment that was added; both are set only by
 * the constructor.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;

/**
 * A comment was added to a library or to one of its entries.
 */
public class AddCommentEvent {
    private final String mLibraryId;
    private final EntryCommentModel3 mComment;

    public AddCommentEvent(String libraryId, EntryCommentModel3 comment) {
        mLibraryId = libraryId;
        mComment = comment;
    }

    public String getLibraryId() {
        return mLibraryId;
    }

    public EntryCommentModel3 getComment() {
        return mComment;
    }
}
