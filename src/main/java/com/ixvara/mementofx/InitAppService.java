/*
 * Background startup step run as a JavaFX Service: its task opens the database, loads the
 * libraries history cache and applies the client network settings, in that order, then logs. An
 * exception from any of these calls fails the task, and the steps after it do not run.
 */
package com.ixvara.mementofx;

import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;

import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Prepares what the login and main views need, off the FX thread, while the splash is shown.
 */
public class InitAppService extends Service<Void> {
    private static final Logger log = Logger.getLogger(InitAppService.class.getName());

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The database goes first: the caches and the login view read it.
                Database.DB.init();
                LibrariesHistoryCache.GET.init();
                // Proxy settings and the server address must be in place before the first
                // request.
                new MementoClientSettings(MementoApp.app.getUserConfig()).apply();
                log.info("Application initialized");
                return null;
            }
        };
    }
}
