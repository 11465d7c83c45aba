/*
 * Queues the server's upload requests in the database, then works through the whole queue. Each
 * file that lies inside local file storage and still exists is uploaded and its cloud id is
 * recorded. Every handled task is removed and committed one at a time. A refused or failed upload
 * stops the run and leaves the remaining tasks queued. A full-storage answer is reported to the
 * UI, and any successful upload triggers a storage refresh on the FX thread.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Uploads the local files the server asks for after an entries push. The requests are queued in
 * the database under the cloud file id, so files not sent because of an error go with the next
 * upload. Each uploaded file is recorded by local path, so it can later be addressed in the cloud.
 */
public enum CloudFilesManager {

    GET;

    private static final Logger log = Logger.getLogger(CloudFilesManager.class.getName());

    /**
     * Queues the files, then uploads everything queued. Runs on the calling (background) thread.
     */
    public void needUpload(String libUUID, List<MementoPushCommand3.NeedUploadFile> files) {
        Map<Long, CloudFileTaskItem> tasks = Database.DB.cloudFilesTasks();
        for (MementoPushCommand3.NeedUploadFile f : files) {
            // Tasks are keyed by the cloud file id, so a repeated request for the same id replaces
            // the earlier task.
            tasks.put(f.mUID, new CloudFileTaskItem(libUUID, f.mFieldNumber, f.mPath));
        }
        // Committing before uploading keeps the queue if the upload run stops partway.
        Database.DB.commit();
        uploadQueued();
    }

    /**
     * Synchronized, so concurrent callers do not send the same queued task twice.
     */
    private synchronized void uploadQueued() {
        Map<Long, CloudFileTaskItem> tasks = Database.DB.cloudFilesTasks();
        Path rootPath = FilesFieldControllerBase.getLocalFilesRootDir().toPath().toAbsolutePath().normalize();
        boolean uploaded = false;
        try {
            // Iterates over a copy because tasks are removed from the map inside the loop.
            for (Map.Entry<Long, CloudFileTaskItem> task : new ArrayList<>(tasks.entrySet())) {
                CloudFileTaskItem item = task.getValue();
                // Resolved the way local storage URIs are; only files inside local storage are sent.
                File file = new File(FilesFieldControllerBase.getLocalFilesRootDir().getPath() + File.separator + item.getPath());
                // Normalizing removes .. segments, so a path such as ../x that leaves the root
                // fails the prefix test and its task is dropped without an upload.
                if (file.toPath().toAbsolutePath().normalize().startsWith(rootPath) && file.exists()) {
                    MementoAPI.GET.uploadFile(item.getLibUUID(), task.getKey(), file);
                    Database.DB.uploadedFilesIds(item.getLibUUID(), item.getFieldNumber()).put(file.getPath(), task.getKey());
                    uploaded = true;
                }
                // A file deleted locally since the push can no longer be sent, so its task goes too.
                tasks.remove(task.getKey());
                // Committing after each task means tasks finished before a failure are not sent
                // again.
                Database.DB.commit();
            }
        } catch (MementoAPI.MementoRequestException e) {
            log.log(Level.WARNING, "File upload refused, remaining files stay queued", e);
            if (e.getResponseCode() == 507) {
                Platform.runLater(() -> MementoApp.postEvent(new FullStorageEvent()));
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "File upload failed, remaining files stay queued", e);
        }

        if (uploaded) {
            // The used space changed; the storage bar is refreshed.
            Platform.runLater(() -> new GetStorageService().start());
        }
    }
}
