/*
 * A JavaFX Service that updates the search index for a list of libraries off the FX thread.
 * reindex ties a ProgressDialog to the service and starts it. The task resolves each descriptor to
 * its local library and asks Search to rebuild or drop that library's index.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Rebuilds the search index of every downloaded library in the given list. Encrypted libraries
 * only have their index removed, and libraries without a local copy are skipped.
 */
public class RebuildIndexService extends Service<Void> {

    private final List<LibraryDescriptor3> libraries;

    public RebuildIndexService(List<LibraryDescriptor3> libraries) {
        // A copy, so changes to the caller's list do not affect a rebuild in progress.
        this.libraries = new ArrayList<>(libraries);
    }

    /**
     * Starts the rebuild and shows its progress in a dialog that closes when it is done.
     */
    public void reindex() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(CommonStrings.getString("please_wait"));
        progressDialog.setHeaderText(null);
        // A JavaFX Service can only start from the READY state, so calling reindex a second time
        // on the same instance throws.
        start();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                int done = 0;
                for (LibraryDescriptor3 descriptor : libraries) {
                    // A descriptor with no local library is skipped, but it still counts toward
                    // the progress.
                    LocalLibrary library = Database.DB.libraries().get(descriptor.mModel.mUUID);
                    if (library != null) {
                        updateMessage(library.getTitle());
                        if (library.isEncrypted()) {
                            Search.GET.deleteLibrary(library.getUuid());
                        } else {
                            Search.GET.reindexLibrary(library.getUuid());
                        }
                    }
                    // Progress counts descriptors, not entries. With four libraries, the second
                    // one finished shows 2 of 4.
                    updateProgress(++done, libraries.size());
                }
                return null;
            }
        };
    }
}
