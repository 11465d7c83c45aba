/*
 * Uploads a library's pending local entry commits in batches of at most 50, one batch per service
 * run. Each task reads the commit map and the entries, and builds models that carry only the field
 * values each commit names. It sends them, removes the commits the server accepted, stores the new
 * data version and registers any files the server asks for. onPushSuccess starts a fresh service
 * for the next batch while commits remain, and otherwise posts sync complete and a
 * PushEntriesCompleteEvent. onPushNull also posts sync complete.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

public class PushEntriesService extends PushServiceBase {
    /**
     * Batch size; 120 pending commits are sent as 50, 50 and 20 across three successive services
     * when each push succeeds.
     */
    private final int MAX_ENTRIES_BY_REQUEST = 50;

    public PushEntriesService(String libUUID){
        super(Database.DB.libraries().get(libUUID));
    }
    public PushEntriesService(LocalLibrary library){
        super(library);
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                postOperationEvent("status_syncing_entries");

                Map<Long, EntryCommitItem> allCommits = Database.DB.entriesCloudCommits(library.getUuid());
                Map<String, EntryModel3> entries = Database.DB.entries(library.getUuid());

                // limit takes the first 50 commits in the map's iteration order.
                Collection<Map.Entry<Long, EntryCommitItem>> commits = allCommits.entrySet().stream().limit(MAX_ENTRIES_BY_REQUEST).collect(Collectors.toList());
                // peek records the id of every commit in the batch, including those whose entry is
                // gone, so the empty case below can delete them.
                List<Long> commitIds = new ArrayList<>();

                List<EntryModel3> commitModels = commits.stream()
                        .peek(e -> commitIds.add(e.getKey()))
                        .filter(e -> entries.containsKey(e.getValue().getEntryUUID())) // skip commits whose entry no longer exists
                        .map(e -> createPushEntryModel(entries.get(e.getValue().getEntryUUID()), e.getValue()))
                        .collect(Collectors.toList());

                // When every commit in the batch refers to a missing entry, nothing is sent; those
                // commits are deleted and null is returned.
                if(commitModels.isEmpty()){ // drop commits that refer only to missing entries
                    commitIds.forEach(allCommits::remove);
                    Database.DB.commit();
                    return null;
                }

                MementoPushCommand3.PushResult pushResult = MementoAPI.GET.pushEntries(library.getUuid(),
                        library.getModelVersion(),
                        library.getDataVersion(),
                        commitModels);

                processPushResult(allCommits, commits, pushResult);

                // The data version is taken from the push result and persisted with the library.
                library.setDataVersion(pushResult.getDataVersion());
                library.persist();

                if(pushResult.getNeedUploadFiles() != null){
                    CloudFilesManager.GET.needUpload(library.getUuid(), pushResult.getNeedUploadFiles());
                }

                return pushResult;
            }

            // Removes each batch commit for which the result reports no update error on its entry
            // UUID; commits with an error stay queued for a later push.
            private void processPushResult(Map<Long, EntryCommitItem> allCommits, Collection<Map.Entry<Long, EntryCommitItem>> commits, MementoPushCommand3.PushResult pushResult) {
                commits.stream()
                        .filter(e -> pushResult.getEntryUpdateError(e.getValue().getEntryUUID()) == null)
                        .forEach(e -> {
                            allCommits.remove(e.getKey());
                        });
            }

            // Copies the entry and adds the source's value for each field number in the commit;
            // for example, numbers 2 and 5 add fields 2 and 5.
            private EntryModel3 createPushEntryModel(EntryModel3 source, EntryCommitItem commitItem){
                EntryModel3 model = new EntryModel3(source);
                for(Integer number : commitItem.getFieldNumbers()){
                    FieldValueModel3 field = source.getFieldByNumber(number);
                    model.mFieldValues.add(field);
                }
                return model;
            }
        };
    }

    @Override
    protected void onPushNull() {
        super.onPushNull();
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }

    @Override
    protected void onPushSuccess() {
        // Another service is started while commits remain, so each batch runs as its own task.
        if (Database.DB.isHaveEntriesCloudCommits(library.getUuid())) {
            new PushEntriesService(library).start();
        }
        else {
            LibraryOperationEvent.postSyncComplete(library.getUuid());
            MementoApp.postEvent(new PushEntriesCompleteEvent(library.getUuid()));
        }
    }
}
