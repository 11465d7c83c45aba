/*
 * Uploads a library's queued model changes, one commit per task. start(container) queues the
 * container as a model commit and commits the database before starting. The task takes the first
 * queued commit, parses its JSON into a LibraryModelContainer and pushes it. When the push reports
 * no error, it stores the new model version and removes that commit. onPushSuccess then starts
 * another PushModelService while model commits remain, or else a PushEntriesService when entry
 * commits are pending, or else posts sync complete.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.LibraryOperationEvent;

import java.util.Map;

import javafx.concurrent.Task;

public class PushModelService extends PushServiceBase {
    public PushModelService(LocalLibrary library) {
        super(library);
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>(){
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                postOperationEvent("status_syncing_structure");

                Map<Long, String> commits = Database.DB.modelCloudCommits(library.getUuid());
                // A null result means nothing was queued.
                if(commits.isEmpty()){
                    return null;
                }
                Map.Entry<Long, String> modelCommit = commits.entrySet().iterator().next();


                MementoPushCommand3.PushResult pushResult = MementoAPI.GET.pushModel(library.getUuid(),
                                                                                     library.getModelVersion(),
                                                                                     library.getDataVersion(),
                                                                                     ModelUtils.gson.fromJson(modelCommit.getValue(), MementoPushCommand3.PushAttr.LibraryModelContainer.class));

                // On an error the commit stays queued and the model version is unchanged, but the
                // result is still returned.
                if(!pushResult.isHaveError()){
                    library.setModelVersion(pushResult.getModelVersion());
                    library.persist();

                    commits.remove(modelCommit.getKey());
                    Database.DB.commit();
                }

                return pushResult;
            }
        };
    }

    @Override
    protected void onPushSuccess() {
        // All model commits are pushed before any entry commits, so entries go up against the
        // updated model version.
        if (Database.DB.isHaveModelCloudCommits(library.getUuid())) {
            new PushModelService(library).start();
        }
        else if(Database.DB.isHaveEntriesCloudCommits(library.getUuid())) {
            new PushEntriesService(library).start();
        }
        else {
            LibraryOperationEvent.postSyncComplete(library.getUuid());
        }
    }

    public void start(MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        // The commit is stored and committed before start(), so the task finds it when it reads
        // the queue.
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
        Database.DB.commit();
        start();
    }
}
