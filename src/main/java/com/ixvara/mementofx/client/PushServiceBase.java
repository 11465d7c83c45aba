/*
 * Runs a push of one library's queued changes as a JavaFX Service whose task, supplied by a
 * subclass through createTask, yields a PushResult. When the task ends, succeeded or failed
 * handles the outcome. Three outcomes are possible: nothing was sent, some entries were refused
 * and are shown in a console event, or all went through and onPushSuccess lets the subclass
 * continue. On a model mismatch, failed hands this same service to PullModelService so it can be
 * started again after the pull. Any other failure becomes a sync error event.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.ui.CloudPushErrorConsoleBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.scene.image.Image;

/**
 * Pushes queued local changes of one library. The task returns null when it had nothing to send.
 * Entries the server refused stop the chain and are listed in the status console, where each one
 * can be dropped; otherwise the subclass starts the next step.
 */
public abstract class PushServiceBase extends Service<MementoPushCommand3.PushResult> {
    private static final Logger log = Logger.getLogger(PushServiceBase.class.getName());

    /**
     * Read by logging, by every posted event and by PullModelService; protected so subclass tasks
     * can use the same library.
     */
    protected LocalLibrary library;

    public PushServiceBase(LocalLibrary library) {
        this.library = library;
    }

    /**
     * Lets subclasses report a step through a CommonStrings key, posted for this library with the
     * flag set to true, where the refused-entries branch below passes false.
     */
    protected void postOperationEvent(String textKey) {
        MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString(textKey)));
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        // getValue is whatever the subclass task returned, so a task that returns null always
        // lands in onPushNull rather than in the error or success branch.
        MementoPushCommand3.PushResult result = getValue();
        if (result == null) {
            onPushNull();
        }
        else if (!result.getEntryUpdateErrors().isEmpty()) {
            // The refused commits stay queued, so pushing on would send them again.
            MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), false, CommonStrings.getString("errors"))
                    .setIcon(new Image("/images/toolbar/error-16.png"))
                    .setConsoleBuilder(new CloudPushErrorConsoleBuilder(result.getEntryUpdateErrors(), library.getUuid())));
        }
        else {
            onPushSuccess();
        }
    }

    /**
     * The task found nothing to send.
     */
    protected void onPushNull() {
        log.fine("Nothing to push for library " + library.getUuid());
    }

    /**
     * Called only for a non-null result with an empty entry update error list, so a subclass can
     * chain the next step here knowing every commit was accepted.
     */
    protected abstract void onPushSuccess();

    /**
     * An outdated model is pulled first and the push then runs again; any other error is shown in
     * the status bar. The queued changes are kept either way.
     */
    @Override
    protected void failed() {
        log.log(Level.WARNING, "Push failed for library " + library.getUuid(), getException());
        // Request exceptions carry server detail that picks the handling; any other exception is
        // passed whole to postSyncError.
        if (getException() instanceof MementoAPI.MementoRequestException) {
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException) getException();
            if (mre.isModelNotEqual()) {
                // The pull gets this service itself so it can start it again. Service calls failed
                // on the FX thread, so start is called from there.
                new PullModelService(library, this).start();
            }
            else {
                // The server's message is turned into a string key by prefix, so a message "m" is
                // looked up as "sync_error.m".
                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), getException());
        }
    }
}
