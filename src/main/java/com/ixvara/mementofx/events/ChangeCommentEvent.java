/*
 * An immutable message holding the library id and the edited comment. Its update method lets a
 * listener put the edited comment into its own comment list.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;

import java.util.List;
import java.util.Objects;

/**
 * A comment's text was edited.
 */
public class ChangeCommentEvent {
    private final String mLibraryId;
    private final EntryCommentModel3 mComment;

    public ChangeCommentEvent(String libraryId, EntryCommentModel3 comment) {
        mLibraryId = libraryId;
        mComment = comment;
    }

    public String getLibraryId() {
        return mLibraryId;
    }

    public EntryCommentModel3 getComment() {
        return mComment;
    }

    /**
     * Puts the changed comment in place of the one with the same id, so a list view showing the
     * comments redraws that row. Lists without that comment are left as they are.
     */
    public void update(List<EntryCommentModel3> comments) {
        for (int i = 0; i < comments.size(); i++) {
            // Objects.equals also matches two null ids.
            if (Objects.equals(comments.get(i).id, mComment.id)) {
                // Every comment with a matching id is replaced in the given list itself, not just
                // the first one.
                comments.set(i, mComment);
            }
        }
    }
}
