/*
 * Keeps a persistent full-text index of entries, stored as MapDB maps in search/index.db. Each
 * index method turns entries into lowercase text with buildIndexText, which only uses IIndexField
 * controllers, and then commits. search splits the query into words and keeps entries whose text
 * contains all of them, then loads those entries and sorts them. Every public method is
 * synchronized on the single instance, so index writes and searches never overlap.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * The search index: for each library a map from entry UUID to the lower-cased text of its indexed
 * fields, kept in its own file next to the database. Deleted entries (status 2) are not indexed;
 * entries in the trash are. Callers leave encrypted libraries out.
 */
public enum Search {

    GET;

    private static final Logger log = Logger.getLogger(Search.class.getName());

    private static final int STATUS_DELETED = 2;

    /**
     * Opened lazily by db() and then kept open for the life of the process.
     */
    private DB indexDB;

    /**
     * Opens the index file on first use.
     */
    private synchronized DB db() {
        if (indexDB == null) {
            File indexFile = new File(new File(SystemUtils.getAppDir(), "search"), "index.db");
            if (!indexFile.getParentFile().exists()) {
                indexFile.getParentFile().mkdirs();
            }
            log.info("Open search index " + indexFile.getPath());
            // With transactions on, a change is only written when commit is called, which is why
            // every public method ends with one. The file is closed on JVM shutdown.
            indexDB = DBMaker.fileDB(indexFile).closeOnJvmShutdown().transactionEnable().make();
        }
        return indexDB;
    }

    private Map<String, String> libraryIndex(String libUUID) {
        // Each library gets its own map named "index_" plus its UUID, created the first time it is
        // used.
        return db().hashMap("index_" + libUUID, Serializer.STRING, Serializer.STRING).createOrOpen();
    }

    public synchronized void index(String libUUID, Entry entry) {
        put(libraryIndex(libUUID), entry);
        db().commit();
    }

    /**
     * Indexes entries stored as models, e.g. those just pulled from the cloud.
     */
    public synchronized void index(String libUUID, Collection<EntryModel3> entries) {
        Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
        Map<String, String> index = libraryIndex(libUUID);
        for (EntryModel3 model : entries) {
            // Entries that come in marked deleted are removed from the index instead of indexed.
            if (model.getStatus() == STATUS_DELETED) {
                index.remove(model.getUUID());
            } else {
                put(index, Entry.create(model, fields, libUUID));
            }
        }
        db().commit();
    }

    /**
     * Like index(String, Entry) for many entries, with a single commit at the end.
     */
    public synchronized void batchIndex(String libUUID, List<Entry> entries) {
        Map<String, String> index = libraryIndex(libUUID);
        entries.forEach(entry -> put(index, entry));
        db().commit();
    }

    /**
     * Drops the library's index and builds it again from every stored entry.
     */
    public synchronized void reindexLibrary(String libUUID) {
        Map<String, String> index = libraryIndex(libUUID);
        // Clearing the map first drops entries that are gone from the database.
        index.clear();
        Collection<FieldTemplate> fields = ModelUtils.getFields(libUUID);
        for (EntryModel3 model : Database.DB.entries(libUUID).values()) {
            if (model.getStatus() != STATUS_DELETED) {
                put(index, Entry.create(model, fields, libUUID));
            }
        }
        db().commit();
    }

    public synchronized void deleteLibrary(String libUUID) {
        libraryIndex(libUUID).clear();
        db().commit();
    }

    /**
     * Entries of the given libraries whose indexed text contains every word of the query,
     * ignoring case, sorted by title. A blank query finds nothing.
     */
    public synchronized List<Entry> search(String query, Collection<LocalLibrary> libraries) {
        // For example, "  Foo   BAR " normalizes to "foo bar" and splits into ["foo", "bar"]. A
        // blank query becomes "", which splits into [""] and is then filtered out.
        List<String> words = Arrays.stream(normalize(query).split(" "))
                .filter(w -> !w.isEmpty())
                .collect(Collectors.toList());
        List<Entry> result = new ArrayList<>();
        if (words.isEmpty()) {
            return result;
        }

        for (LocalLibrary library : libraries) {
            // Encrypted libraries are skipped even when they still have an index.
            if (library.isEncrypted()) {
                continue;
            }
            Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
            // This is a substring match, so the word "oo" matches "foo". Every hit loads its entry
            // from the database.
            List<Entry> found = libraryIndex(library.getUuid()).entrySet().stream()
                    .filter(e -> words.stream().allMatch(e.getValue()::contains))
                    // An entry gone from the database since it was indexed is skipped.
                    .map(e -> ModelUtils.getEntry(library.getUuid(), e.getKey(), fields))
                    .filter(Objects::nonNull)
                    .filter(entry -> entry.getStatus() != STATUS_DELETED)
                    .sorted(Comparator.comparing(Entry::getTitle, TextUtils::compareWithCollator))
                    .collect(Collectors.toList());
            // Results are sorted within each library only, so they stay grouped in the order the
            // libraries were given.
            result.addAll(found);
        }
        return result;
    }

    private void put(Map<String, String> index, Entry entry) {
        if (entry.getStatus() == STATUS_DELETED) {
            index.remove(entry.getUUID());
        } else {
            // Replaces any text stored earlier for the same entry.
            index.put(entry.getUUID(), buildIndexText(entry));
        }
    }

    private String buildIndexText(Entry entry) {
        StringBuilder text = new StringBuilder();
        for (EntryField field : entry.getFields()) {
            if (field.getController() instanceof IIndexField) {
                String value = ((IIndexField) field.getController()).getIndexValue(field);
                if (value != null) {
                    // The space keeps the last word of one field from joining the first word of
                    // the next.
                    text.append(value).append(' ');
                }
            }
        }
        return normalize(text.toString());
    }

    /**
     * Lower case, with every run of white space turned into one space.
     */
    private static String normalize(String text) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is, so stored text
        // and queries always normalize the same way.
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
