/*
 * Recomputes the shared values of unique fields for an entries list already on screen, without
 * reloading anything: createTask copies the list, and the task runs
 * LoadEntriesService.findNonUniqueFields on that copy for the given library.
 */
package com.ixvara.mementofx.db;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Looks again for values of unique fields (and entry names) shared by several of the listed
 * entries, after an entry changed. The list is read when the check starts.
 */
public class ValidationEntriesService extends Service<List<LoadEntriesService.NonUniqueField>> {
    private final LocalLibrary mLibrary;
    private final ObservableList<Entry> mEntries;

    public ValidationEntriesService(LocalLibrary library, ObservableList<Entry> entries) {
        mLibrary = library;
        mEntries = entries;
    }

    @Override
    protected Task<List<LoadEntriesService.NonUniqueField>> createTask() {
        // The copy is taken on the thread that starts the service, so the background task never
        // reads the ObservableList while the UI changes it.
        final List<Entry> entries = new ArrayList<>(mEntries);
        return new Task<List<LoadEntriesService.NonUniqueField>>() {
            @Override
            protected List<LoadEntriesService.NonUniqueField> call() throws Exception {
                // Only the copied entries are compared, so a list narrowed by filters or a search
                // can report fewer clashes than a full load, which checks every entry of the
                // status.
                return LoadEntriesService.findNonUniqueFields(mLibrary, entries);
            }
        };
    }
}
