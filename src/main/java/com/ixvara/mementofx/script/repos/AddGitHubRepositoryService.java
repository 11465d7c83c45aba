/*
 * A JavaFX Service that checks a GitHub repository URL off the FX thread. It lists the
 * repository's libraries and wraps the repository in the same kind of entry
 * LoadRepositoriesService makes for saved ones.
 */
package com.ixvara.mementofx.script.repos;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Pair;

/**
 * Reads a GitHub repository by the URL of its contents listing (see LoadRepositoriesService).
 * Fails with a message when the URL can't be read or is no such listing.
 */
public class AddGitHubRepositoryService extends Service<Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected Task<Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> createTask() {
        // The URL is read when the task is made, so a later setUrl does not change a task that is
        // already running.
        final String repositoryUrl = url;
        return new Task<Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>>() {
            @Override
            protected Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>> call() throws Exception {
                // Any exception from the listing becomes the service's exception and fails it.
                List<LoadRepositoriesService.JavaScriptLibrary> libraries = LoadRepositoriesService.listGitHubLibraries(repositoryUrl);
                // The URL serves as both the title and the path, with the GitHub flag and the
                // folder icon, the same as saved repositories.
                return new Pair<>(new LoadRepositoriesService.Repository(repositoryUrl, repositoryUrl, true, "/images/toolbar/Folder-16.png"), libraries);
            }
        };
    }
}
