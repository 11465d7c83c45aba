/*
 * Static helpers between the database maps and the in-memory models: they turn stored field and
 * entry models into FieldTemplate and Entry objects, and they query entry values, master and slave
 * library links, cloud commits and comment read state. Template lookups go through the ModelCache
 * template cache. updateFieldModel writes a field, commits, and invalidates that cache so the next
 * lookup rebuilds it. Write paths persist with a single Database.DB.commit after their changes.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.ScriptHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.reactfx.util.Tuple2;
import org.reactfx.util.Tuples;

public class ModelUtils {

    /**
     * Shared by PrefillEntry for its JSON content; this setting lets NaN and infinite numbers be
     * written instead of rejected.
     */
    public static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();


    /**
     * A null deleted flag counts as not deleted, and templates whose controller is null are
     * dropped. toMap throws IllegalStateException if two kept templates share a UUID.
     */
    public static Map<String, FieldTemplate> fieldsFromModels(Collection<FieldTemplateModel3> templates) {
        return templates.stream()
            .filter(t -> t.mDeleted == null || ! t.mDeleted)
            .map(t -> {
                return FieldTemplate.create(gson, t);
            })
            .filter(t -> t.getController() != null)
            .collect(Collectors.toMap(FieldTemplate::getUuid, v -> v));
    }

    /**
     * Reads the templates from the cache before building the entry.
     */
    public static Entry getEntry(String libUUID, String entryUUID) {
        Collection<FieldTemplate> fields = getFields(libUUID);
        return getEntry(libUUID, entryUUID, fields);
    }

    /**
     * Returns null when the library has no entry with that UUID.
     */
    public static Entry getEntry(String libUUID, String entryUUID, Collection<FieldTemplate> fields) {
        EntryModel3 entryModel = Database.DB.entries(libUUID).get(entryUUID);
        if (entryModel != null) {
            return Entry.create(entryModel, fields, libUUID);
        } else {
            return null;
        }
    }

    /**
     * Matches on the template's number, not on its position in the collection; returns null when
     * no template has that number.
     */
    public static FieldTemplate getFieldByIndex(String libUUID, int fieldIndex) {
        return getFields(libUUID).stream().filter(f -> f.getNumber() == fieldIndex).findFirst().orElse(null);
    }

    /**
     * The first call for a library builds its templates from the database; later calls return the
     * cached collection until it is invalidated.
     */
    public static Collection<FieldTemplate> getFields(String libUUID) {
        return ModelCache.INSTANCE.getFieldTemplatesCache().getUnchecked(libUUID);
    }

    /**
     * Reads straight from the database and bypasses the cache; the template cache uses this method
     * as its loader.
     */
    public static  Map<String, FieldTemplate> getFieldsMap(String libUUID) {
        return fieldsFromModels(Database.DB.fields(libUUID).values());
    }

    /**
     * Keeps only entries whose status equals the given value exactly.
     */
    public static List<Entry> entriesFromModels(Collection<EntryModel3> entries, Collection<FieldTemplate> templates, int status, String libUUID) {
        return entries.stream()
            .filter(e -> e.getStatus() == status)
            .map(e -> Entry.create(e, templates, libUUID))
            .collect(Collectors.toList());
    }

    /**
     * Example: if the field holds 3, null and 7 across entries, nulls are skipped and 7 is
     * returned; 0 is returned only when no entry has a number.
     */
    public static int getMaxIntContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template).filter(f -> f.getContent().getIntContent() != null).map(f -> f.getContent().getIntContent()).max(Comparator.naturalOrder()).orElse(0);
    }

    /**
     * Skips entries with status 2 and entries that have no value for the template's number, then
     * wraps each remaining value together with its template.
     */
    public static Stream<EntryField> getEntryFieldStream(FieldTemplate template) {
        return Database.DB.entries(template.getLibUUID()).values().stream().
                filter(e -> e.getStatus() != 2).
                map(e -> e.getFieldByNumber(template.getNumber())).filter(Objects::nonNull).map(fm -> EntryField.create(template, fm));
    }

    /**
     * Duplicate strings are kept, and the result is in natural string order.
     */
    public static Collection<String> listStringContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template).
                filter(f -> f.getContent().getStringContent() != null).
                map(f -> f.getContent().getStringContent()).
                sorted().collect(Collectors.toList());
    }

    /**
     * Builds a separate cache that delegates to getFields, so values come from the ModelCache
     * template cache. Invalidating that cache does not clear values already held in this one.
     */
    public static LoadingCache<String, Collection<FieldTemplate>> createLibrariesFieldsCache() {
        return CacheBuilder.newBuilder().build(new CacheLoader<String, Collection<FieldTemplate>>() {
            @Override
            public Collection<FieldTemplate> load(String s) throws Exception {
                return ModelUtils.getFields(s);
            }
        });
    }

    /**
     * Maps each UUID to its position in iteration order. Example: UUIDs A, B, A give A=2 and B=1,
     * because the later put overwrites the earlier one.
     */
    public static HashMap<String, Integer> createIndexMap(Collection<Entry> entries) {
        HashMap<String, Integer> result = new HashMap<>();
        int i = 0;
        for (Entry e : entries) {
            result.put(e.getUUID(), i++);
        }
        return result;
    }

    /**
     * A library counts as a master when at least one of its link fields points to the slave
     * library and it is active; this loads templates for every library in the database.
     */
    public static Stream<LocalLibrary> allMasterLibraries(String slaveLibUUID) {
        return Database.DB.libraries().values().stream().filter(l -> !findMasterLinkField(l.getUuid(), slaveLibUUID).isEmpty())
                .filter(l -> MementoApp.isActiveLibrary(l.getUuid()));
    }

    public static List<LocalLibrary> listMasterLibraries(String slaveLibUUID, EntryPages pages) {
        return allMasterLibraries(slaveLibUUID)
                .filter(l -> {
                    EntryPages.EntryPage page = pages.getPageForMasterLibrary(l.getUuid());
                    // Libraries without a page are always shown.
                    if (page == null) { // нет страницы для этой библиотеки
                        return true;
                    } else { // скрываем библиотеки, помеченные как невидимые
                        return !page._invisibleMasterLibraries.contains(l.getUuid());
                    }
                })
            .collect(Collectors.toList());
    }

    /**
     * Returns every link-to-entry field in the master whose target library is the slave, so a
     * master can link to the same slave through several fields.
     */
    public static List<FieldTemplate> findMasterLinkField(String masterLibUUID, String slaveLibUUID) {
        return getFields(masterLibUUID).stream()
            .filter(f -> f.getController() instanceof LinkToEntryFieldController)
            .filter(f -> slaveLibUUID.equals(LinkToEntryFieldController.getSlaveLibraryUUID(f)))
            .collect(Collectors.toList());
    }

    /**
     * Link fields with no target are skipped; two fields pointing to the same library give a
     * duplicate UUID in the list.
     */
    public static List<String> listSlaveLibrariesUUIDs(String masterLibUUID) {
        return getFields(masterLibUUID).stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .map(f -> LinkToEntryFieldController.getSlaveLibraryUUID(f))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns the commit keys, in list order, whose items touch the given field number.
     */
    public static List<Long> findEntryCommitsByField(List<Map.Entry<Long, EntryCommitItem>> localCommits, int fieldNumber) {
        return localCommits.stream()
                .filter(e -> e.getValue().hasFieldNumber(fieldNumber))
                .map(e -> e.getKey())
                .collect(Collectors.toList());
    }

    /**
     * The result follows the iteration order of the commits map.
     */
    public static List<Map.Entry<Long, EntryCommitItem>> findEntryCommits(String entryUUID, Map<Long, EntryCommitItem> commits) {
        return commits.entrySet().stream().filter(e -> e.getValue().getEntryUUID().equals(entryUUID)).collect(Collectors.toList());
    }

    public static void deleteEntryCommits(String libUUID, String entryUUID) {
        Map<Long, EntryCommitItem> commits = Database.DB.entriesCloudCommits(libUUID);
        // Matches are collected into a list before any removal, so the map is not changed while
        // its entry set is being streamed.
        List<Map.Entry<Long, EntryCommitItem>> entryCommits = findEntryCommits(entryUUID, commits);
        entryCommits.forEach(c -> {
            commits.remove(c.getKey());
        });
        Database.DB.commit();
    }

    /**
     * Takes the entry with the newest creation time (status 2 excluded) and returns null if there
     * is none or if that entry has no value for the field; it does not fall back to older entries.
     */
    public static EntryField getLastEntryField(FieldTemplate template) {
        Optional<EntryModel3> max = Database.DB.entries(template.getLibUUID()).values()
                .stream()
                .filter(entryModel3 -> entryModel3.getStatus() != 2)
                .max(Comparator.comparingLong((EntryModel3 o) -> o.mCreateTime));

        if (max.isPresent()) {
            FieldValueModel3 fieldModel = max.get().getFieldByNumber(template.getNumber());
            if (fieldModel != null) {
                return EntryField.create(template, fieldModel);
            }
        }
        return null;
    }

    public static void updateFieldModel(FieldTemplate template) {
        LocalLibrary library = Database.DB.libraries().get(template.getLibUUID());
        FieldTemplateModel3 model = template.createModel();
        Database.DB.fields(template.getLibUUID()).put(template.getUuid(), model);
        // Committing before invalidation means the reload triggered by the next getFields reads
        // the new model.
        Database.DB.commit();

        // Only the template cache is invalidated here.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());

        // The pushed container holds only this one field's model.
        new PushModelService(library).start(new MementoPushCommand3.PushAttr.LibraryModelContainer(23).addField(model));
    }

    /**
     * Example: three comments belong to the entry with ids 1, 2 and 3, and the read set is {1, 2};
     * the result is (3, true). Comments with a null entryId are ignored.
     */
    public static Tuple2<Integer, Boolean> countEntryComments(Entry entry, List<EntryCommentModel3> comments) {
        Set<Long> readComments = Database.DB.getReadCommentIds(entry.getLibUUID());
        int count = 0;
        boolean haveUnreadComment = false;
        for (EntryCommentModel3 c : comments) {
            if (c.entryId != null && c.entryId.equals(entry.getUUID())) {
                count++;
                if (!readComments.contains(c.id)) {
                    haveUnreadComment = true;
                }
            }
        }
        return Tuples.t(count, haveUnreadComment);
    }

    public static boolean markCommentReads(String libUUID, Collection<EntryCommentModel3> comments) {
        Set<Long> readComments = Database.DB.getReadCommentIds(libUUID);
        boolean changed = false;
        for (EntryCommentModel3 comment : comments) {
            // Set.add returns true only for ids not already present, so the result is false when
            // every comment was already marked read.
            if (readComments.add(comment.id)) {
                changed = true;
            }
        }
        return changed;
    }

    public static void batchPersist(String libUUID, List<Entry> entries) {
        ScriptHelper scriptHelper = new ScriptHelper();
        // Script calculations run over the whole batch before anything is written, so stored
        // values include the calculated results.
        scriptHelper.calc(entries);

        Map<String, EntryModel3> entriesMap = Database.DB.entries(libUUID);
        entries.forEach(e -> e.batchPersist(entriesMap));
        // One commit covers the whole batch.
        Database.DB.commit();
    }
}
