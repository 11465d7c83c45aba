/*
 * Builds one library's entries list as a JavaFX Service. createTask copies the current settings
 * into final locals, and the background task reads the templates and entries, keeps those of the
 * chosen status, calculates the selected script fields, finds shared values of unique fields,
 * applies each filter and the search query in turn, and sorts. The result also carries the
 * templates by UUID, an index of entry positions and the library's comments. restart(delay) groups
 * rapid setting changes into one load, and ValidationEntriesService reuses findNonUniqueFields.
 */
package com.ixvara.mementofx.db;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.resources.CommonStrings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

/**
 * Loads the entries of a library for its entries list: by status tab, filter, filter tab, quick
 * filter and search query, sorted, with the chosen script fields calculated. The settings are
 * read on the FX thread when the load starts.
 */
public class LoadEntriesService extends Service<LoadEntriesService.LoadEntriesResult> {

    /**
     * Filled once by the task: the entries are already filtered and sorted, while the non-unique
     * values were found over every entry of the chosen status.
     */
    public static class LoadEntriesResult {
        private final List<Entry> mEntries;
        private final Map<String, FieldTemplate> mFields;
        private final HashMap<String, Integer> mEntriesIndex;
        private final List<EntryCommentModel3> mComments;
        private final List<NonUniqueField> mNonUniqueFields;

        LoadEntriesResult(List<Entry> entries, Map<String, FieldTemplate> fields, List<EntryCommentModel3> comments,
                          List<NonUniqueField> nonUniqueFields) {
            mEntries = entries;
            mFields = fields;
            // Built here from the final sorted list, so positions match getEntries as long as that
            // list is not reordered.
            mEntriesIndex = ModelUtils.createIndexMap(entries);
            mComments = comments;
            mNonUniqueFields = nonUniqueFields;
        }

        public List<Entry> getEntries() {
            return mEntries;
        }

        /**
         * The library's fields by template UUID.
         */
        public Map<String, FieldTemplate> getFields() {
            return mFields;
        }

        /**
         * Position of each entry in getEntries, by entry UUID.
         */
        public HashMap<String, Integer> getEntriesIndex() {
            return mEntriesIndex;
        }

        public List<EntryCommentModel3> getComments() {
            return mComments;
        }

        public List<NonUniqueField> getNonUniqueFields() {
            return mNonUniqueFields;
        }
    }

    /**
     * A value of a unique field (or an entry name, when names must be unique) that several
     * entries share.
     */
    public static class NonUniqueField {
        private final FieldTemplate mField;
        private final String mValue;

        public NonUniqueField(FieldTemplate field, String value) {
            mField = field;
            mValue = value;
        }

        /**
         * The field; for entry names a pseudo field with the UUID "name".
         */
        public FieldTemplate getField() {
            return mField;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * The settings below are changed by the setters and copied by createTask, so a change affects
     * only loads started after it.
     */
    private final String mLibUUID;
    private SortOptions mSortOptions;
    private LibraryFilter mFilter;
    private LibraryFilter mTabFilter;
    /**
     * Applied after mFilter and mTabFilter; an entry stays only if every filter accepts it.
     */
    private ILibraryFilter mQuickFilter;
    private LibraryController.EntriesStatusFilter mStatusFilter = LibraryController.EntriesStatusFilter.NORMAL;
    private String mQuery;
    /**
     * Empty means the query is searched in every field whose type is indexable.
     */
    private List<String> mQueryFields = Collections.emptyList();
    /**
     * Accepts no template by default, so no script field is calculated until setCalcFieldFilter is
     * called.
     */
    private Predicate<FieldTemplate> mCalcFieldFilter = t -> false;
    /**
     * Set before a load and read once after it through getAndClearSelectEntryUUID.
     */
    private String mSelectEntryUUID;
    /**
     * The pending delayed restart, kept so a newer call can cancel it.
     */
    private Timer mRestartTimer;

    /**
     * @param filter the library's current filter, or null
     */
    public LoadEntriesService(String libUUID, SortOptions sortOptions, LibraryFilter filter) {
        mLibUUID = libUUID;
        mSortOptions = sortOptions;
        mFilter = filter;
    }

    public void setSortOptions(SortOptions sortOptions) {
        mSortOptions = sortOptions;
    }

    public void setFilter(LibraryFilter filter) {
        mFilter = filter;
    }

    public LibraryFilter getTabFilter() {
        return mTabFilter;
    }

    public void setTabFilter(LibraryFilter tabFilter) {
        mTabFilter = tabFilter;
    }

    public LoadEntriesService setQuickFilter(ILibraryFilter quickFilter) {
        mQuickFilter = quickFilter;
        return this;
    }

    /**
     * Reads the filter and the filter tab again from the database, after they were edited there.
     */
    public void invalidateFilters() {
        Map<String, LibraryFilter> filters = Database.DB.filters(mLibUUID);
        if (mFilter != null) {
            // A filter deleted meanwhile is missing from the map, so get returns null and later
            // loads run without it.
            mFilter = filters.get(mFilter.getUuid());
        }
        if (mTabFilter != null) {
            mTabFilter = filters.get(mTabFilter.getUuid());
        }
    }

    public void setStatusFilter(LibraryController.EntriesStatusFilter statusFilter) {
        mStatusFilter = statusFilter;
    }

    /**
     * Null shows all entries.
     */
    public LoadEntriesService setQuery(String query) {
        mQuery = query;
        return this;
    }

    /**
     * The search looks only into these fields (template UUIDs).
     */
    public void setQueryFields(List<String> queryFields) {
        // Copied so later changes to the caller's list do not alter the search.
        mQueryFields = new ArrayList<>(queryFields);
    }

    /**
     * The search looks into every searchable field.
     */
    public void clearQueryFields() {
        mQueryFields = Collections.emptyList();
    }

    /**
     * The script fields to calculate while loading.
     */
    public void setCalcFieldFilter(Predicate<FieldTemplate> calcFieldFilter) {
        mCalcFieldFilter = calcFieldFilter;
    }

    public void setSelectEntryUUID(String selectEntryUUID) {
        mSelectEntryUUID = selectEntryUUID;
    }

    /**
     * The entry to select after the load, once; null when none was asked for.
     */
    public String getAndClearSelectEntryUUID() {
        String uuid = mSelectEntryUUID;
        // Cleared so the selection is applied after one load only, not after every later reload.
        mSelectEntryUUID = null;
        return uuid;
    }

    /**
     * Restarts after the delay; calls within the delay start only one load, after the last call.
     */
    public void restart(long delayMillis) {
        if (mRestartTimer != null) {
            // Stopping the pending timer makes the delay a debounce: with restart(300) at 0 ms and
            // again at 100 ms, the first timer never fires and a single load starts at about 400
            // ms.
            mRestartTimer.stop();
        }
        // this::restart is Service's no-argument restart, which cancels a running load and starts
        // a new one; FxTimer runs it on the FX thread.
        mRestartTimer = FxTimer.runLater(Duration.ofMillis(delayMillis), this::restart);
    }

    @Override
    protected Task<LoadEntriesResult> createTask() {
        // Everything the task needs is copied here, on the thread that starts the service, so
        // setter calls during the background run cannot mix settings within one load.
        final String libUUID = mLibUUID;
        final SortOptions sortOptions = mSortOptions;
        final LibraryController.EntriesStatusFilter statusFilter = mStatusFilter;
        // The order is filter, tab filter, quick filter; null ones are left out.
        final List<ILibraryFilter> filters = new ArrayList<>();
        if (mFilter != null) filters.add(mFilter);
        if (mTabFilter != null) filters.add(mTabFilter);
        if (mQuickFilter != null) filters.add(mQuickFilter);
        final String query = mQuery;
        final List<String> queryFields = mQueryFields;
        final Predicate<FieldTemplate> calcFieldFilter = mCalcFieldFilter;

        return new Task<LoadEntriesResult>() {
            @Override
            protected LoadEntriesResult call() throws Exception {
                Collection<FieldTemplate> templates = ModelUtils.getFields(libUUID);
                // LinkedHashMap keeps the templates' order for the result; if two templates share
                // a UUID the later one wins.
                Map<String, FieldTemplate> fields = templates.stream()
                        .collect(Collectors.toMap(FieldTemplate::getUuid, Function.identity(), (a, b) -> b, LinkedHashMap::new));

                List<Entry> entries = loadByStatus(libUUID, templates, statusFilter);

                // Only templates whose controller is a script field and that the calc filter
                // accepts are calculated, and this happens before the uniqueness check so
                // calculated values count too.
                List<FieldTemplate> calcFields = templates.stream()
                        .filter(t -> t.getController() instanceof ScriptFieldControllerBase)
                        .filter(calcFieldFilter)
                        .collect(Collectors.toList());
                if (!calcFields.isEmpty()) {
                    new ScriptHelper().setCalcFields(calcFields, templates).calc(entries);
                }
                // Uniqueness is library-wide: the shared values are found before the filters and query.
                List<NonUniqueField> nonUniqueFields = findNonUniqueFields(Database.DB.libraries().get(libUUID), entries);

                for (ILibraryFilter filter : filters) {
                    // Each pass keeps only the entries the filter accepts, so the filters combine
                    // as AND.
                    entries = entries.stream().filter(filter).collect(Collectors.toList());
                }
                // A null query skips the search; an empty query keeps each entry having a
                // searchable field with a non-null index value, since every text contains "".
                if (query != null) {
                    entries = entries.stream().filter(e -> matchQuery(e, query, queryFields)).collect(Collectors.toList());
                }
                // The comparator is built from a sample entry, which an empty list does not have;
                // an empty result stays as it is.
                if (!entries.isEmpty()) {
                    entries.sort(sortOptions.createComparator(entries.get(0), fields));
                }

                return new LoadEntriesResult(entries, fields,
                        new ArrayList<>(LibrariesCommentsCache.GET.getLibraryComments(libUUID)), nonUniqueFields);
            }
        };
    }

    /**
     * Status 1 (trash) or 0 (active) is passed to ModelUtils; FAVORITES keeps the active entries
     * whose UUID is in the library's favourites set, and any other filter value loads the active
     * entries.
     */
    private static List<Entry> loadByStatus(String libUUID, Collection<FieldTemplate> templates, LibraryController.EntriesStatusFilter statusFilter) {
        Collection<EntryModel3> models = Database.DB.entries(libUUID).values();
        switch (statusFilter) {
            case TRASH:
                return ModelUtils.entriesFromModels(models, templates, 1, libUUID);
            case FAVORITES:
                Set<String> favorites = Database.DB.favorites(libUUID);
                return ModelUtils.entriesFromModels(models, templates, 0, libUUID).stream()
                        .filter(e -> favorites.contains(e.getUUID()))
                        .collect(Collectors.toList());
            default:
                return ModelUtils.entriesFromModels(models, templates, 0, libUUID);
        }
    }

    /**
     * True when a searchable field (one of queryFields, if any are given) contains the query,
     * ignoring case.
     */
    private static boolean matchQuery(Entry entry, String query, List<String> queryFields) {
        for (EntryField field : entry.getFields()) {
            // Fields whose type gives no index value are never searched.
            if (!(field.getController() instanceof IIndexField)) continue;
            if (!queryFields.isEmpty() && !queryFields.contains(field.getTemplate().getUuid())) continue;
            // A case-insensitive substring test: the query "ann" matches the value "Joanna".
            if (StringUtils.containsIgnoreCase(((IIndexField) field.getController()).getIndexValue(field), query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values shared by more than one of the entries: of each unique field and, when the
     * library wants unique entry names, of the entry names. Empty values are not counted.
     */
    static List<NonUniqueField> findNonUniqueFields(LocalLibrary library, List<Entry> entries) {
        List<NonUniqueField> result = new ArrayList<>();
        // With no entries there is no first entry to take the templates from, and nothing can
        // repeat.
        if (entries.isEmpty()) {
            return result;
        }
        // The unique templates come from the first entry, since every entry loaded together was
        // built from the same templates.
        entries.get(0).getSortedFields().stream()
                .map(EntryField::getTemplate)
                .filter(FieldTemplate::isUnique)
                .forEach(template -> {
                    List<String> values = entries.stream()
                            .map(e -> e.getField(template.getUuid()))
                            .filter(f -> f != null && !f.isEmptyValue())
                            .map(EntryField::getStringValue)
                            .collect(Collectors.toList());
                    // Values are compared as exact strings from getStringValue: "Red", "red",
                    // "Red" report only "Red".
                    repeatedValues(values).forEach(v -> result.add(new NonUniqueField(template, v)));
                });

        if (library.getOptions().mUniqueNames) {
            // The pseudo template only labels the report and is not stored anywhere.
            FieldTemplate nameField = new FieldTemplate("name", CommonStrings.getString("name"));
            List<String> titles = entries.stream()
                    .map(Entry::getTitle)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            repeatedValues(titles).forEach(v -> result.add(new NonUniqueField(nameField, v)));
        }
        return result;
    }

    private static List<String> repeatedValues(List<String> values) {
        Map<String, Long> counts = values.stream()
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));
        // Each repeated value is reported once however often it occurs: ["x", "y", "x", "x"] gives
        // ["x"].
        return counts.entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
