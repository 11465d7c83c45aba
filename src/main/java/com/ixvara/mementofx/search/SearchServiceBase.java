/*
 * Holds the latest query text and a canceled flag for subclasses. search() writes both, start()
 * clears the flag, and each subclass reads query when it builds its task.
 */
package com.ixvara.mementofx.search;

import javafx.concurrent.Service;

/**
 * A search run in the background for the latest query text. A query typed while a run is in
 * progress does not interrupt it: the run is marked canceled, and when it succeeds the owner sees
 * isCanceled(), ignores the result and calls reset() and start() to search for the new text.
 */
public abstract class SearchServiceBase<T> extends Service<T> {

    /**
     * The text of the latest search() call, for the task to search for.
     */
    protected String query;

    private boolean canceled = false;

    public void search(String query) {
        this.query = query;
        if (isRunning()) {
            canceled = true;
        } else {
            // restart() cancels, resets and starts the Service, which passes through start() below
            // and so clears the flag.
            restart();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void start() {
        // Cleared before the run begins, so isCanceled() stays true from a mid-run search() until
        // the owner starts the next run.
        canceled = false;
        super.start();
    }
}
