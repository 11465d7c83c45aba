/*
 * Changes entries' status, favourites or field values and then keeps the rest of the program in
 * step: the search index for unencrypted libraries, the database commit, and for revert a push and
 * a ChangeEntryEvent. delete only changes status and reindexes, leaving the push to the caller
 * through the list it returns.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry actions shared by the library window and the single-entry window.
 */
public class EntryOperationUtils {

    private static final int STATUS_TRASH = 1;
    private static final int STATUS_DELETED = 2;

    /**
     * Outside the trash an entry moves to the trash; the delete triggers run around that, and a
     * before-delete trigger can keep an entry. In the trash an entry is deleted for good. Returns
     * the entries whose status changed; the caller pushes them.
     */
    public static List<Entry> delete(List<Entry> entries, LocalLibrary library, boolean fromTrash) {
        // Only entries whose status actually changed are collected, so an entry kept by a trigger
        // is neither indexed nor returned.
        List<Entry> deleted = new ArrayList<>();
        for (Entry entry : entries) {
            if (fromTrash) {
                // From the trash no trigger runs; the entry goes straight to STATUS_DELETED.
                entry.changeStatus(STATUS_DELETED);
            } else {
                TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(entry);
                // One scope object serves both trigger moments; a false result from the
                // before-delete trigger skips the entry.
                if (!TriggersManager.INSTANCE.event(TriggerEvents.DELETE_ENTRY, TriggerMoments.BEFORE_DELETE, scriptScope)) {
                    continue;
                }
                entry.changeStatus(STATUS_TRASH);
                // Runs asynchronously after the status change, so the loop does not wait for the
                // after-delete script.
                TriggersManager.INSTANCE.eventAsync(TriggerEvents.DELETE_ENTRY, TriggerMoments.AFTER_DELETE, scriptScope);
            }
            // Trashed entries stay searchable; deleted ones leave the index.
            if (!library.isEncrypted()) {
                Search.GET.index(library.getUuid(), entry);
            }
            deleted.add(entry);
        }
        return deleted;
    }

    /**
     * favorites is a view of the library's stored favourites set, so adding to it stores them.
     */
    public static void addToFavorites(List<Entry> entries, LocalLibrary library, Set<String> favorites) {
        // The Set ignores UUIDs already present; the commit then stores the change.
        entries.forEach(e -> favorites.add(e.getUUID()));
        Database.DB.commit();
    }

    public static void removeFromFavorites(List<Entry> entries, LocalLibrary library, Set<String> favorites) {
        entries.forEach(e -> favorites.remove(e.getUUID()));
        Database.DB.commit();
    }

    /**
     * The stored entry takes the field values of the revision, then is saved, indexed, pushed and
     * announced like an edited entry.
     */
    public static void revert(EntryRevision revision) {
        Entry revisionEntry = revision.getEntry();
        LocalLibrary library = Database.DB.libraries().get(revisionEntry.getLibUUID());
        // The stored entry, not the revision's copy, receives the fields.
        Entry entry = ModelUtils.getEntry(library.getUuid(), revisionEntry.getUUID());
        for (EntryField field : revisionEntry.getFields()) {
            entry.putField(field);
        }
        // Persisted before indexing and pushing so both see the reverted values.
        entry.persist();

        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entry);
        }
        // Unlike delete, revert starts the push itself.
        new PushEntriesService(library).start();
        MementoApp.postEvent(new ChangeEntryEvent(entry, false));
    }
}
