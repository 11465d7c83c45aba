/*
 * A JavaFX Service that downloads one script library by URL off the FX thread and gives back that
 * URL.
 */
package com.ixvara.mementofx.script.repos;

import com.ixvara.mementofx.script.ScriptDownloader;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Downloads a script library by URL into its local copy; the value is the URL. Fails with a
 * message when the URL can't be downloaded.
 */
public class AddJSFileByURLService extends Service<String> {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected Task<String> createTask() {
        // A snapshot, so a later setUrl does not affect this task.
        final String libraryUrl = url;
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                // Always downloads again, which overwrites any copy the URL already has.
                new ScriptDownloader().download(libraryUrl);
                return libraryUrl;
            }
        };
    }
}
