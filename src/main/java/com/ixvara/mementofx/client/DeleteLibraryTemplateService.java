/*
 * Wraps the catalog delete call in a JavaFX Service so it runs on a background thread. Each start
 * creates a new Task for the same id, and its result or exception reaches listeners through the
 * Service.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Deletes one template from the catalog. The id is fixed at construction.
 */
public class DeleteLibraryTemplateService extends Service<MementoResultBase> {
    private long templateId;

    public DeleteLibraryTemplateService(long templateId) {
        this.templateId = templateId;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.deleteCatalogTemplate(templateId);
            }
        };
    }
}
