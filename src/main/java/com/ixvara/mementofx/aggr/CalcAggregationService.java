/*
 * Runs AggrBuilder on a JavaFX background thread and publishes the formatted lines as the service
 * value. calc stores the templates and entries and then restarts the service, which cancels any
 * running task and starts a new one; that task reads the stored fields when it runs. As with any
 * Service, calc must be called on the JavaFX Application Thread.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.Collection;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CalcAggregationService extends Service<List<String>> {

    private LibraryAccessManager lac;
    private Collection<FieldTemplate> fields;
    private List<Entry> entries;

    public CalcAggregationService(LibraryAccessManager lac) {
        this.lac = lac;
    }

    public void calc(Collection<FieldTemplate> fields, List<Entry> entries) {
        this.fields = fields;
        this.entries = entries;
        restart();
    }

    @Override
    protected Task<List<String>> createTask() {
        return new Task<List<String>>() {
            @Override
            protected List<String> call() throws Exception {
                // Only the templates returned by visibleFields take part in the aggregation.
                AggrBuilder aggrBuilder = new AggrBuilder(lac.visibleFields(fields, true));
                return aggrBuilder.calc(entries);
            }
        };
    }
}
