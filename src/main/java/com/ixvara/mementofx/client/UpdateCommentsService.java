/*
 * Pulls a library's comments that are newer than the stored ones, merges them into the local
 * database by id, commits, and returns only the fetched comments. The caller sets the last server
 * pull time before starting. The task compares that time with the newest local comment time and
 * skips the request when nothing newer exists.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateCommentsService extends Service<List<EntryCommentModel3>> {

    private String libUUID;
    private long lastPullCommentsTime;

    public UpdateCommentsService(String libUUID) {
        this.libUUID = libUUID;
    }

    public UpdateCommentsService setLastPullCommentsTime(long lastPullCommentsTime) {
        this.lastPullCommentsTime = lastPullCommentsTime;
        return this;
    }

    @Override
    protected Task<List<EntryCommentModel3>> createTask() {
        return new Task<List<EntryCommentModel3>>() {
            @Override
            protected List<EntryCommentModel3> call() throws Exception {
                long lastLocalCommentsTime = Database.DB.getLastLibraryCommentTime(libUUID);
                // Example: a pull time of 100 and a local time of 100 means nothing is newer, so
                // no server call is made and an empty list comes back. The field defaults to 0, so
                // nothing is fetched unless it is set above the local time.
                if (lastPullCommentsTime <= lastLocalCommentsTime) {
                    return Collections.emptyList();
                }

                final List<EntryCommentModel3> comments = MementoAPI.GET.listComments(libUUID, lastLocalCommentsTime);
                final Map<Long, EntryCommentModel3> localComments = Database.DB.getLibraryComments(libUUID);
                // Fetched comments overwrite local ones that have the same id. Collectors.toMap
                // throws IllegalStateException if two fetched comments share an id.
                localComments.putAll(comments.stream().collect(Collectors.toMap(o -> o.id, o -> o)));
                Database.DB.commit();

                return comments;
            }
        };
    }
}
