/*
 * Checks how Entry.persist fills the entry commit queue. A new entry queues all its field numbers,
 * an entry read back and changed queues only the changed field, and an unchanged one queues
 * nothing. The stored values must also read back intact. single takes and clears the one queued
 * item, so each step sees only its own commit.
 */
package com.ixvara.mementofx.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.TestApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entries are stored through the database's serializer and queue their changed fields for the push. */
class EntryStorageTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestApp.database();
    }

    @Test
    void persistStoresTheEntryAndQueuesOnlyChangedFields() {
        // A random library UUID with no library record; the templates are built directly for it.
        String lib = MyUUIDGenerator.generate();
        FieldTemplate title = new FieldTemplate(MyUUIDGenerator.generate(), "Title", new StringFieldController(), lib);
        // Numbers 1 and 2 are what getField(int) and getFieldNumbers use.
        title.setNumber(1);
        FieldTemplate count = new FieldTemplate(MyUUIDGenerator.generate(), "Count", new IntFieldController(), lib);
        count.setNumber(2);
        List<FieldTemplate> templates = List.of(title, count);
        // The assertions read this map after each persist and expect it to show the commits queued
        // then.
        Map<Long, EntryCommitItem> commits = Database.DB.entriesCloudCommits(lib);

        Entry entry = Entry.createEmpty(templates, lib);
        entry.getField(1).getContent().setStringContent("Dune");
        entry.persist();
        assertEquals(List.of(1, 2), single(commits).getFieldNumbers(), "a new entry sends all its fields");

        // Built from the stored model, so only changes made after this line count as changed.
        Entry stored = Entry.create(Database.DB.entries(lib).get(entry.getUUID()), templates, lib);
        assertEquals("Dune", stored.getField(1).getContent().getStringContent());
        stored.getField(2).getContent().setIntContent(3);
        stored.persist();
        assertEquals(List.of(2), single(commits).getFieldNumbers(), "a stored entry sends the changed field");

        // A second persist with no change in between.
        stored.persist();
        assertTrue(commits.isEmpty(), "an unchanged entry queues nothing");
        assertEquals(3, Entry.create(Database.DB.entries(lib).get(entry.getUUID()), templates, lib)
                .getField(2).getContent().getIntContent());
    }

    /**
     * Fails unless exactly one item is queued, and clears the map so the next step starts empty.
     */
    private static EntryCommitItem single(Map<Long, EntryCommitItem> commits) {
        List<EntryCommitItem> items = new ArrayList<>(commits.values());
        commits.clear();
        assertEquals(1, items.size());
        return items.get(0);
    }
}
