/*
 * Checks how sync merges pulled entries, splits pushes into requests, follows the server's model
 * and data versions, and turns failures into status texts. Each test builds its own library
 * through SyncFixture or directly, drives push and pull through the fixture's helpers, and reads
 * the outcome back from Database.DB and from the server through MementoAPI.GET. The one-time setup
 * must run first so every test works under the same signed-in account. Several tests delete their
 * library or clear the upload queue when done, so later tests start without leftovers.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.SyncFixture.assertSynced;
import static com.ixvara.mementofx.SyncFixture.describe;
import static com.ixvara.mementofx.SyncFixture.entry;
import static com.ixvara.mementofx.SyncFixture.pull;
import static com.ixvara.mementofx.SyncFixture.push;
import static com.ixvara.mementofx.SyncFixture.set;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.EntryCommentsController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sync rules: merge precedence, versions, batches of 50, error codes; a free account. */
class SyncRulesTest {

    /**
     * Runs once before any test: readies the program, then signs in to the account made for this
     * class, so all tests push and pull as that one account.
     */
    @BeforeAll
    static void signedIn() throws Exception {
        ProgramDriver.ready();
        ProgramDriver.signedIn(ProgramDriver.account("rules"));
    }

    /**
     * Builds a value holding only a field number and string content; the tests read merged values
     * back by that number through getFieldByNumber.
     */
    static FieldValueModel3 value(int number, String text) {
        FieldValueModel3 value = new FieldValueModel3();
        value.mNumber = number;
        value.mStringContent = text;
        return value;
    }

    /**
     * Builds an entry model from a uuid, a status and values; the first test uses status 0 for an
     * entry in use and 2 for one marked deleted.
     */
    static EntryModel3 model(String uuid, int status, FieldValueModel3... values) {
        EntryModel3 model = new EntryModel3();
        model.mUUID = uuid;
        model.mStatus = status;
        model.mFieldValues.addAll(Arrays.asList(values));
        return model;
    }

    @Test
    void pulledValuesReplaceLocalOnesExceptFieldsWaitingToBePushed() throws Exception {
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), "someone", "nova:check.png");
        String lib = library.getUuid();
        // Stores e1 with fields 1 to 3, then queues a cloud commit that names field 2 only, so the
        // merge must treat field 2 as still waiting to be pushed; commit writes both before the
        // merge reads them.
        Database.DB.entries(lib).put("e1", model("e1", 0, value(1, "local 1"), value(2, "local 2"), value(3, "local 3")));
        Database.DB.putEntriesCloudCommit(lib, new EntryCommitItem("e1", Collections.singletonList(2)));
        Database.DB.commit();

        // The pulled e1 carries fields 1 and 2 only, and e2 arrives with status 2 and no local
        // copy, so this one call exercises replacement, the pending-commit exception, the
        // missing-field case and the deleted-entry case.
        Database.DB.mergeEntries(library, Arrays.asList(
                model("e1", 0, value(1, "pulled 1"), value(2, "pulled 2")),
                model("e2", 2, value(1, "deleted elsewhere"))));

        EntryModel3 merged = Database.DB.entries(lib).get("e1");
        assertEquals("pulled 1", merged.getFieldByNumber(1).mStringContent);
        assertEquals("local 2", merged.getFieldByNumber(2).mStringContent, "a field with a pending commit stays");
        assertEquals("local 3", merged.getFieldByNumber(3).mStringContent, "a field the pull lacks stays");
        assertNull(Database.DB.entries(lib).get("e2"), "a deleted entry not known here is not stored");
        Database.DB.deleteLibrary(lib);
    }

    @Test
    void entriesArePushedFiftyARequestAndVersionsFollowTheServer() throws Exception {
        LocalLibrary library = SyncFixture.library("Many", "Title:ft_string");
        assertEquals(2, library.getModelVersion(), "created, then its fields pushed");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
            entry.getFields().get(0).getContent().setStringContent("Entry " + i);
            entries.add(entry);
        }
        // batchPersist queues one cloud commit per entry, so 120 commits wait before the push.
        ModelUtils.batchPersist(library.getUuid(), entries);
        assertEquals(120, Database.DB.entriesCloudCommits(library.getUuid()).size());
        long before = library.getDataVersion();
        assertSynced(push(library));
        // Each push request carries at most 50 entries and raises the data version by one: 120
        // entries go as 50, 50 and 20, giving three bumps.
        assertEquals(before + 3, library.getDataVersion(), "three requests: 50, 50 and 20 entries");
        assertEquals(120, MementoAPI.GET.pullEntries(library.getUuid(), library.getModelVersion(), 0).getEntries().size());

        // Another client's change (sent here through the protocol) is not skipped by this one's push.
        EntryModel3 theirs = new EntryModel3(Database.DB.entries(library.getUuid()).get(entries.get(0).getUUID()));
        // A copy of the first entry's stored model with a new field 1 value, sent straight through
        // MementoAPI as another client would, bypassing the local queue and the library's recorded
        // version.
        theirs.mFieldValues.add(value(1, "Changed elsewhere"));
        long afterTheirs = MementoAPI.GET.pushEntries(library.getUuid(), library.getModelVersion(), library.getDataVersion(),
                Collections.singletonList(theirs)).getDataVersion();
        // That request is the fourth on the server, so the server is at before+4 while the library
        // still records before+3.
        assertEquals(before + 4, afterTheirs);
        set(entries.get(1), "Title", "Changed here");
        assertSynced(push(library));
        assertEquals(before + 3, library.getDataVersion(), "the push keeps the version that misses the other change");
        assertSynced(pull(library));
        // The pull takes the server's latest version, two above before+3, and brings in the other
        // client's value.
        assertEquals(before + 5, library.getDataVersion());
        assertTrue(describe(library.getUuid()).contains("Changed elsewhere"));

        // A model changed elsewhere: the push meets model_not_equal, pulls the model, then pushes again.
        SyncFixture.addField(library, "Note", "ft_string");
        // Sets the local model version back to 2 after addField, so it no longer matches the
        // server's and the next push meets model_not_equal.
        library.setModelVersion(2);
        set(entries.get(2), "Title", "After the model change");
        assertSynced(push(library));
        // After the retry the library holds the server's model version and no entry commit is left
        // queued.
        assertEquals(3, library.getModelVersion());
        assertFalse(Database.DB.isHaveEntriesCloudCommits(library.getUuid()));
    }

    @Test
    void theFreeEditionSaysItsHistoryIsShort() throws Exception {
        LocalLibrary library = SyncFixture.library("Short history", "Title:ft_string");
        Entry entry = entry(library, "Title", "Only");
        // The visibility check below assumes the lite edition.
        assertTrue(MementoApp.app.isLite());
        EntryCommentsController pane = SyncJobsTest.commentsPane(library, entry, FXCollections.observableArrayList());
        // Read on the FX thread through fx, since the pane's controls belong to it.
        assertTrue(fx(() -> pane.revisionLimit.isVisible()));
        // Removes the library on the server and then locally, so later tests don't see it.
        MementoAPI.GET.deleteLibrary(library.getUuid());
        Database.DB.deleteLibrary(library.getUuid());
    }

    @Test
    void aLibraryDeletedOnTheServerAnswersNotFound() throws Exception {
        LocalLibrary library = SyncFixture.library("Gone", "Title:ft_string");
        // Deletes it on the server only; the local library and the new entry's queued commit
        // remain, so both push and pull meet a library the server no longer has.
        MementoAPI.GET.deleteLibrary(library.getUuid());
        entry(library, "Title", "Late");
        assertEquals(CommonStrings.getString("sync_error.library_not_found"), push(library).getText());
        assertEquals(1, Database.DB.entriesCloudCommits(library.getUuid()).size(), "the change stays queued");
        assertEquals(CommonStrings.getString("sync_error.library_not_found"), pull(library).getText());
        assertEquals(0, library.getRight().getRead(), "the pull takes the right away");

        // No server answers at all: the status bar says so instead of staying busy.
        String server = MementoAPI.GET.getMementoServerUrl();
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket right away leaves a known
        // port with nothing listening, so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MementoAPI.GET.init("http://localhost:" + closedPort);
        try {
            assertEquals(CommonStrings.getString("io_error"), pull(library).getText());
            assertEquals(CommonStrings.getString("io_error"), push(library).getText());
        } finally {
            MementoAPI.GET.init(server);
        }
    }

    @Test
    void aFullStorageStopsTheUploadsAndSaysSo(@TempDir Path files) throws Exception {
        LocalLibrary library = SyncFixture.library("Big files", "Title:ft_string", "File:ft_file");
        // Each file is given exactly the server profile's largest size for one file.
        long limit = MementoApp.app.getMementoServerProfile().maxOneFileSize;
        for (int i = 0; i < 10; i++) { // 10 of the largest files fill the free plan's 100 MB
            File file = files.resolve("part" + i + ".bin").toFile();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // setLength sizes the file without writing its body; writeInt then puts the index
                // at the start, so the ten files differ in content.
                out.setLength(limit);
                out.writeInt(i);
            }
            entry(library, "Title", "Part " + i, "File", file.getPath());
        }
        assertSynced(push(library));
        // An empty cloud file task list means all ten uploads went through.
        assertTrue(Database.DB.cloudFilesTasks().isEmpty());

        File last = files.resolve("one-more.txt").toFile();
        java.nio.file.Files.writeString(last.toPath(), "no room");
        entry(library, "Title", "One more", "File", last.getPath());
        // The push still reports success; the full storage shows instead as a dialog whose text
        // names the limit.
        assertSynced(push(library));
        DialogPane full = ProgramDriver.dialog("limit.storage.title");
        assertTrue(fx(full::getContentText).contains("100 MB"));
        ProgramDriver.press(full, ButtonBar.ButtonData.CANCEL_CLOSE);
        assertEquals(1, Database.DB.cloudFilesTasks().size(), "the file waits for the next upload");
        // Clears the leftover upload task and commits, so the next test starts with an empty
        // upload queue.
        Database.DB.cloudFilesTasks().clear();
        Database.DB.commit();
    }
}
