/*
 * Downloads one library's model and entries from the server into the local Database on a
 * background thread, then does the same for each slave library of it that is not yet stored
 * locally. The task first runs downloadLibrary on the descriptor given at construction. It then
 * lists slave UUIDs through ModelUtils, drops any already present in Database.DB.libraries(), and
 * hands the rest to downloadSlaveLibrary, which fetches each slave's descriptor with getRights. An
 * exception in the main download fails the task, while a failed slave is only logged. Progress
 * text goes out through updateMessage.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Download library and entries
 *
 */
public class DownloadLibraryService extends Service<Void> {
    private static final Logger log = Logger.getLogger(DownloadLibraryService.class.getName());

    /**
     * Set only in the constructor, so every start or restart of this service downloads the same
     * library again.
     */
    private LibraryDescriptor3 cloudDescriptor;

    public DownloadLibraryService(LibraryDescriptor3 cloudDescriptor) {
        this.cloudDescriptor = cloudDescriptor;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                downloadLibrary(cloudDescriptor);
                //download slave
                ModelUtils.listSlaveLibrariesUUIDs(cloudDescriptor.mModel.mUUID).
                        stream().filter((uuid) -> !Database.DB.libraries().containsKey(uuid)).
                        forEach(this::downloadSlaveLibrary);
                return null;
            }

            private void downloadLibrary(LibraryDescriptor3 descriptor) throws IOException, MementoAPI.MementoRequestException {
                final String libUUID = descriptor.mModel.mUUID;

                updateMessage("Downloading structure of library...");
                final MementoPullModelCommand3.PullModelResult modelResult =
                        MementoAPI.GET.pullModel(libUUID, 0, 0);
                // putAll adds the pulled templates to the per-library fields map, overwriting any
                // with the same key and keeping the others.
                Database.DB.fields(libUUID).putAll(modelResult.getFieldTemplates());

                LocalLibrary library = new LocalLibrary(libUUID, modelResult, descriptor.mOwner);
                // The descriptor's right is a starting value; it is replaced by the right from the
                // entries response when that is not null.
                library.setRight(descriptor.mRight);
                // A library key is set only when the model carries a non-empty AES key; with a
                // null or empty key the library is stored without one.
                if (StringUtils.isNotEmpty(modelResult.getAESKey())) {
                    library.setLibKey(LibraryKeyItem.create(modelResult.getAESKey()));
                }
                Database.DB.libraries().put(libUUID, library);
                // The commit comes before the cache invalidation, so the next read of this
                // library's templates reloads the ones just stored instead of an older cached
                // copy.
                Database.DB.commit();
                ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());

                updateMessage("Downloading entries...");
                // Entries are pulled against the model version just received, so they match the
                // stored structure.
                final MementoPullEntriesCommand3.PullEntriesResult entriesResult =
                        MementoAPI.GET.pullEntries(libUUID, modelResult.getModelVersion(), 0);
                Database.DB.putEntries(library, entriesResult.getEntries());
                if (entriesResult.getRight() != null) {
                    library.setRight(entriesResult.getRight());
                }
                // The data version is stored with the library and saved by persist, after the
                // entries are in the database.
                library.setDataVersion(entriesResult.getDataVersion());
                library.persist();
            }

            // Any exception is caught and logged here, so one failed slave neither fails the task
            // nor stops the forEach over the other slaves.
            private void downloadSlaveLibrary(String libUUID) {
                try {
                    MementoGetLibraryRightCommand3.GetLibraryRightResult slaveRight = MementoAPI.GET.getRights(libUUID);
                    downloadLibrary(slaveRight.getDescriptor());
                } catch (Exception re) {
                    log.log(Level.WARNING, "Can't download slave library "+libUUID, re);
                }
            }
        };
    }
}
