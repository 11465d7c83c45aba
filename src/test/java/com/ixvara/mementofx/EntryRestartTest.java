/*
 * Checks that what entry jobs leave locally survives closing and reopening the MapDB database: a
 * field value, the trash status, favorites, the table view and the divider position. It also
 * checks that writing 1 into the file's scheme_version makes the reopened library start at data
 * version 0 and pull its entries again. The test builds and pushes a library, signs out, and calls
 * restartWithAFileOfScheme before signing back in. Order matters there: the program's own handle
 * on the file is closed before a second DBMaker handle opens the same file.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.EntryDriver.read;
import static com.ixvara.mementofx.EntryDriver.reload;
import static com.ixvara.mementofx.EntryDriver.value;
import static com.ixvara.mementofx.FindingFixture.entry;
import static com.ixvara.mementofx.FindingFixture.field;
import static com.ixvara.mementofx.FindingFixture.library;
import static com.ixvara.mementofx.FindingFixture.push;
import static com.ixvara.mementofx.FindingFixture.title;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.reactfx.util.Timer;

/**
 * Everything an entry job leaves is kept in the local database over a restart of the program, and a
 * database file of scheme 1 is migrated: its libraries pull all their entries again.
 */
class EntryRestartTest {

    @Test
    void entriesAndTheirStateSurviveARestartAndAnOlderFileIsPulledAgain() throws Exception {
        String login = EntryDriver.signedIn();
        LocalLibrary shelf = library("Shelf", title("Title"), field("Pages", "ft_int"));
        String uuid = shelf.getUuid();
        Entry kept = entry(shelf, "Title", "Kept", "Pages", "320");
        Entry binned = entry(shelf, "Title", "Binned");
        EntryOperationUtils.addToFavorites(List.of(kept), shelf, Database.DB.favorites(uuid));
        // The false flag moves the entry to the trash, status 1, without deleting it for good; the
        // status check at the end expects exactly that.
        EntryOperationUtils.delete(List.of(binned), shelf, false);
        Database.DB.setEntriesViewType(uuid, EntriesViewType.TABLE);
        // Stored as the whole number 30, and later read back as a divider at 0.3 within 0.005.
        Database.DB.libraryOptionsInt(uuid).put("library_layouts_divider_position", 30);
        // The entries go to the server first, because after the migration the library pulls every
        // entry back from it.
        push(shelf);

        ProgramDriver.signedOut();
        restartWithAFileOfScheme(1);
        // This is read before signing in, so no pull has run yet; 0 can only come from the
        // migration.
        assertEquals(0L, Database.DB.libraries().get(uuid).getDataVersion(), "the migration asks for every entry again");

        ProgramDriver.signedIn(login);
        LibraryController library = EntryDriver.open(shelf);
        // Polls until the data version rises above 0, which marks the end of the pull.
        waitUntil("the entries pulled again", () -> Database.DB.libraries().get(uuid).getDataVersion() > 0);
        assertTrue(fx(() -> library.entriesContainer.lookup(".table-view") != null), "the table view it was left in");
        assertEquals(0.3, fx(() -> library.splitPane.getDividerPositions()[0]), 0.005);
        assertEquals("320", value(reload(kept), shelf, "Pages"));
        // The pulled entries keep their codes: kept stays 0 and binned stays 1.
        assertEquals(List.of(0, 1), List.of(reload(kept).getStatus(), reload(binned).getStatus()));
        assertTrue(Database.DB.favorites(uuid).contains(kept.getUUID()));
    }

    /**
     * The program closes its database as it ends (nothing left to commit); an older program version
     * wrote the file; the program starts again (InitAppService opens the database) with empty caches.
     */
    static void restartWithAFileOfScheme(int scheme) throws Exception {
        // Every step runs on the FX thread through fx, which returns the lambda's value; null is
        // returned because there is nothing to hand back.
        fx(() -> {
            // Commits pending changes before the store closes. The late-commit timer is stopped so
            // it cannot fire on a closed store. Both private fields are reached through read.
            Database.DB.commit();
            ((Timer) read(Database.DB, "lateCommitTimer")).stop();
            ((DB) read(Database.DB, "mapDB")).close();
            return null;
        });
        // Opens the same file with a second handle. Try-with-resources closes it again, so that
        // InitAppService can open the file afterwards.
        try (DB file = DBMaker.fileDB(new File(new File(SystemUtils.getAppDir(), "database3"), "memento.dbfx")).transactionEnable().make()) {
            file.atomicInteger("scheme_version").createOrOpen().set(scheme);
            file.commit();
        }
        // Dropping the cached models makes the restarted program read templates and entries from
        // the reopened file, not from objects held over from before.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidateAll();
        ModelCache.INSTANCE.getEntriesCache().invalidateAll();
        FindingFixture.run(new InitAppService());
    }
}
