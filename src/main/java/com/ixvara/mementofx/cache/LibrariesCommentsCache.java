/*
 * Keeps each library's comments in memory in a Guava loading cache keyed by library UUID, built
 * from the database map the first time a library is asked for. Reads filter the cached list. add
 * writes to the database, commits and then refreshes, so the cache reloads from committed data
 * rather than being patched in place.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The stored comments of each library, newest first and without deleted ones, loaded from the
 * database on first use.
 */
public enum LibrariesCommentsCache {
    /**
     * The single instance, used as GET.
     */
    GET;

    /**
     * The message a deleted comment is edited to; such comments are left out.
     */
    private static final String DELETED_MESSAGE = "%deleted%";

    private final LoadingCache<String, List<EntryCommentModel3>> commentsCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, List<EntryCommentModel3>>() {
                @Override
                public List<EntryCommentModel3> load(String libUUID) {
                    // Deleted comments are filtered out, then the rest are sorted by createTime
                    // descending, e.g. times 100, 300, 200 give 300, 200, 100. The result is
                    // copied into a new ArrayList.
                    return new ArrayList<>(Database.DB.getLibraryComments(libUUID).values().stream()
                            .filter(c -> !DELETED_MESSAGE.equals(c.message))
                            .sorted(Comparator.comparingLong((EntryCommentModel3 c) -> c.createTime).reversed())
                            .collect(Collectors.toList()));
                }
            });

    /**
     * All comments of the library: on its entries and on the library itself ("root").
     */
    public List<EntryCommentModel3> getLibraryComments(String libUUID) {
        return commentsCache.getUnchecked(libUUID);
    }

    /**
     * The comments on one entry, newest first.
     */
    public List<EntryCommentModel3> getEntryComments(String libUUID, String entryUUID) {
        // Filtering keeps the cached newest-first order and builds a new list on each call.
        return getLibraryComments(libUUID).stream()
                .filter(c -> entryUUID.equals(c.entryId))
                .collect(Collectors.toList());
    }

    /**
     * Stores a comment the user just added and reloads the library's comments.
     */
    public void add(String libUUID, EntryCommentModel3 comment) {
        Database.DB.getLibraryComments(libUUID).put(comment.id, comment);
        Database.DB.commit();
        // The refresh comes after the commit so the reload sees the new comment and applies the
        // deleted filter and the sort to it.
        refresh(libUUID);
    }

    /**
     * Reloads the library's comments from the database.
     */
    public void refresh(String libUUID) {
        commentsCache.refresh(libUUID);
    }
}
