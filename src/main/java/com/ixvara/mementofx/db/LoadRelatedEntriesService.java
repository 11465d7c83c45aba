/*
 * Collects, for one linked entry, the entries of a master library that refer to it through a link
 * field. loadSync reads, filters and sorts on the calling thread; the Service task runs it in the
 * background and then adds aggregation texts unless the card page hides them for this library. All
 * state is fixed at construction except the sort options.
 */
package com.ixvara.mementofx.db;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Loads the active entries of a master library whose link field refers to one entry, sorted, with
 * the aggregations of the master library's fields over them.
 */
public class LoadRelatedEntriesService extends Service<LoadRelatedEntriesService.LoadRelatedEntriesResult> {

    public static class LoadRelatedEntriesResult {
        private final List<Entry> mEntries;
        private final List<String> mAggregation;

        LoadRelatedEntriesResult(List<Entry> entries, List<String> aggregation) {
            mEntries = entries;
            mAggregation = aggregation;
        }

        public List<Entry> getEntries() {
            return mEntries;
        }

        /**
         * One text per aggregation; empty when the page hides the library's aggregations.
         */
        public List<String> getAggregation() {
            return mAggregation;
        }
    }

    private final String mLibUUID;
    /**
     * Matched in stored models by its number, not its UUID.
     */
    private final FieldTemplate mMasterField;
    private final String mEntryUUID;
    private SortOptions mSortOptions;
    /**
     * Only its list of libraries with hidden aggregations is read.
     */
    private final EntryPages.EntryPage mPage;

    /**
     * @param libUUID the master library
     * @param masterField its link field
     * @param entryUUID the linked entry
     * @param page the card page showing the entries, or null
     */
    public LoadRelatedEntriesService(String libUUID, FieldTemplate masterField, String entryUUID, SortOptions sortOptions, EntryPages.EntryPage page) {
        mLibUUID = libUUID;
        mMasterField = masterField;
        mEntryUUID = entryUUID;
        mSortOptions = sortOptions;
        mPage = page;
    }

    public void setSortOptions(SortOptions sortOptions) {
        mSortOptions = sortOptions;
    }

    /**
     * Loads the entries on the calling thread.
     */
    public List<Entry> loadSync() {
        Collection<FieldTemplate> templates = ModelUtils.getFields(mLibUUID);
        // Only active models (status 0) are considered, and the link test runs on the stored
        // model, so no Entry is built for models that do not link.
        List<Entry> entries = Database.DB.entries(mLibUUID).values().stream()
                .filter(m -> m.getStatus() == 0)
                .filter(this::isLinked)
                .map(m -> Entry.create(m, templates, mLibUUID))
                .collect(Collectors.toList());
        if (!entries.isEmpty()) {
            // Only the comparator needs this map; a duplicate template UUID keeps the later
            // template.
            Map<String, FieldTemplate> fields = templates.stream()
                    .collect(Collectors.toMap(FieldTemplate::getUuid, Function.identity(), (a, b) -> b));
            // The sort options are read when this line runs, not when the task was created.
            entries.sort(mSortOptions.createComparator(entries.get(0), fields));
        }
        return entries;
    }

    private boolean isLinked(EntryModel3 model) {
        FieldValueModel3 value = model.getFieldByNumber(mMasterField.getNumber());
        // A missing value or one without references means no link; one matching UUID among the
        // references is enough.
        return value != null && value.mRefs != null && value.mRefs.contains(mEntryUUID);
    }

    @Override
    protected Task<LoadRelatedEntriesResult> createTask() {
        return new Task<LoadRelatedEntriesResult>() {
            @Override
            protected LoadRelatedEntriesResult call() throws Exception {
                List<Entry> entries = loadSync();
                List<String> aggregation;
                // With no page, aggregations are always calculated.
                if (mPage != null && mPage._hideAggrMasterLibraries.contains(mLibUUID)) {
                    aggregation = Collections.emptyList();
                } else {
                    LibraryAccessManager accessManager = new LibraryAccessManager(mLibUUID);
                    // Aggregations are built over the already sorted entries, using only the
                    // fields the access manager shows, from a fresh read of the templates.
                    aggregation = new AggrBuilder(accessManager.visibleFields(ModelUtils.getFields(mLibUUID), true)).calc(entries);
                }
                return new LoadRelatedEntriesResult(entries, aggregation);
            }
        };
    }
}
