/*
 * Pulls one library's entry changes from the server on a background Task. If the server reports
 * newer comments or a newer team version, it also refreshes the local comments and team roster. On
 * success it merges the entries and stores the new data version and rights. It then either
 * restarts a chained next service, or starts a PushEntriesService when local entry commits are
 * pending, or posts sync complete. On failure, a model-mismatch error starts a PullModelService
 * with this service as its next service, so the entries are pulled again after the model is
 * updated. Other request errors clear the library's rights and post a sync error.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullEntriesService  extends Service<MementoPullEntriesCommand3.PullEntriesResult> {
    private LocalLibrary library;
    /**
     * Service restarted after a successful pull. When it is null, this service itself goes on to
     * push pending commits or to report completion.
     */
    private Service nextService;

    public PullEntriesService(LocalLibrary library){
        this.library = library;
    }

    public PullEntriesService(LocalLibrary library, Service nextService){
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullEntriesCommand3.PullEntriesResult> createTask() {
        return new Task<MementoPullEntriesCommand3.PullEntriesResult>() {
            @Override
            protected MementoPullEntriesCommand3.PullEntriesResult call() throws Exception {
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_entries")));
                MementoPullEntriesCommand3.PullEntriesResult result = MementoAPI.GET.pullEntries(library.getUuid(), library.getModelVersion(), library.getDataVersion());

                // A last comment time of zero or less skips the comment request altogether.
                if(result.getLastCommentTime() > 0){
                    updateLocalComments(result);
                }

                updateLibraryTeam(result);

                return result;
            }
        };
    }

    private void updateLocalComments(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        // The newest local comment time serves both as the freshness check and as the "since"
        // argument to listComments, so only newer comments are fetched.
        long localCommentsTime = Database.DB.getLastLibraryCommentTime(library.getUuid());
        if(localCommentsTime < result.getLastCommentTime()){
            List<EntryCommentModel3> comments =  MementoAPI.GET.listComments(library.getUuid(), localCommentsTime);
            Map<Long, EntryCommentModel3> localComments = Database.DB.getLibraryComments(library.getUuid());
            // Fetched comments are keyed by id and overwrite local ones with the same id.
            // Collectors.toMap throws IllegalStateException if the response repeats an id.
            localComments.putAll(comments.stream().collect(Collectors.toMap(o -> o.id, o -> o)));
            Database.DB.commit();

            // The cache is refreshed only after the commit, so it is rebuilt from the stored
            // comments.
            LibrariesCommentsCache.GET.refresh(library.getUuid());
        }
    }

    private void updateLibraryTeam(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        Map<String, LibraryTeam> librariesUsers = Database.DB.librariesUsers();
        LibraryTeam team = librariesUsers.get(library.getUuid());

        // The team is fetched again when no roster is stored or the server's team version is
        // newer; for example, a stored 3 against a result of 4 triggers a fetch.
        if(team == null ||
           team.getVersion() < result.getTeamVersion())
        {
            MementoGetLibraryTeamCommand3.GetLibraryTeamResult users = MementoAPI.GET.listLibraryUsers(library.getUuid());

            // The roster keeps only usernames and the team version; full profiles are stored
            // separately by username, replacing older ones.
            team = new LibraryTeam(users.getTeamUsers().stream().map(UserProfileModel3::getUsername).collect(Collectors.toSet()), users.getTeamVersion());
            librariesUsers.put(library.getUuid(), team);


            Map<String, UserProfileModel3> userProfiles = Database.DB.userProfiles();
            users.getTeamUsers().forEach(u -> {
                userProfiles.put(u.getUsername(), u);
            });

            Database.DB.commit();
        }
    }

    @Override
    protected void failed() {
        // MementoRequestException is handled in detail here; any other failure is reported as a
        // sync error.
        if(getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException) getException();
            // A model mismatch hands off to PullModelService, which restarts this service once the
            // new model has been stored.
            if(mre.isModelNotEqual()){
                new PullModelService(library, this).start();
            }
            else{
                // Any other request error resets the rights to a new LibraryRightModel3 and
                // persists that before reporting the localized message "sync_error." plus the
                // server's error message.
                library.setRight(new LibraryRightModel3());
                library.persist();

                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        }
        else{
            LibraryOperationEvent.postSyncError(library.getUuid(), getException());
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        if(getValue().getEntries().size() > 0) {
            Database.DB.mergeEntries(library, getValue().getEntries());
        }
        // The library is persisted only when the data version actually changed.
        if(library.getDataVersion() != getValue().getDataVersion()){
            library.setDataVersion(getValue().getDataVersion());
            library.persist();
        }
        if(getValue().getRight() != null){
            library.setRight(getValue().getRight());
            library.persist();
        }

        // A chained next service is restarted before the PullEntriesEvent is posted.
        if (nextService != null) {
            nextService.restart();
        }

        MementoApp.postEvent(new PullEntriesEvent(library.getUuid(), getValue().getRight(), getValue().getLastCommentTime()));

        // Only an unchained pull continues by pushing pending entry commits or by reporting sync
        // complete; a chained pull leaves that to the next service.
        if(nextService == null){
            if (Database.DB.isHaveEntriesCloudCommits(library.getUuid())) {
                new PushEntriesService(library).start();
            }
            else {
                LibraryOperationEvent.postSyncComplete(library.getUuid());
            }
        }
    }
}
