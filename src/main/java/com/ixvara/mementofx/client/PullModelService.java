/*
 * Pulls a library's model from the server on a background Task and applies it locally on success.
 * The model covers field templates, options, title, icon and an optional AES key. succeeded()
 * drops the library's caches, stores the templates and updates the library fields. It then adds or
 * removes the encryptor depending on whether a key arrived, and persists. After that it restarts
 * the next service or posts sync complete, and finally posts a ChangeLibraryEvent.
 * PullEntriesService starts this service with itself as the next service when the server reports a
 * model mismatch.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullModelService extends Service<MementoPullModelCommand3.PullModelResult> {
    private LocalLibrary library;
    /**
     * Restarted after the model is applied; when it is null, sync complete is posted instead.
     */
    private Service nextService;

    public PullModelService(LocalLibrary library, Service nextService){
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullModelCommand3.PullModelResult> createTask() {
        return new Task<MementoPullModelCommand3.PullModelResult>() {
            @Override
            protected MementoPullModelCommand3.PullModelResult call() throws Exception {
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_structure")));
                return MementoAPI.GET.pullModel(library.getUuid(), library.getModelVersion(), library.getDataVersion());
            }
        };
    }

    @Override
    protected void failed() {
        if(getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException) getException();
            // Request errors are shown through the localized key "sync_error." plus the server
            // message; any other exception is passed on as it is.
            LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), getException());
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        // The library's common and trigger caches are dropped so they are built again from the new
        // model.
        LibraryCommonCache.GET.clear(library.getUuid());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // putAll merges the new templates, so stored templates missing from the result stay in the
        // map.
        Database.DB.fields(library.getUuid()).putAll(getValue().getFieldTemplates());
        Database.DB.commit();

        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());

        library.setModelVersion(getValue().getModelVersion());
        library.setOptions(getValue().getLibraryOptions());
        library.setTitle(getValue().getTitle());
        library.setIconId(getValue().getIcon());

        // Encryption follows the key. A key arriving for an unencrypted library creates the key
        // item and the encryptor, and a missing key on an encrypted library removes both. A key
        // for a library that is already encrypted leaves the current key in place.
        if(getValue().getAESKey() != null && !library.isEncrypted()){
            library.setLibKey(LibraryKeyItem.create(getValue().getAESKey()));
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }
        else if(getValue().getAESKey() == null && library.isEncrypted()){
            library.setLibKey(null);
            LibraryCryptManager.INSTANCE.removeEncryptor(library.getUuid());
        }

        library.persist();

        if (nextService != null){
            nextService.restart();
        }
        else {
            LibraryOperationEvent.postSyncComplete(library.getUuid());
        }

        // The change event is posted last, after the library is persisted and any next service has
        // been restarted.
        MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, false)).now();
    }
}
