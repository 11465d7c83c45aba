/*
 * Holds the one-way steps that update a stored database to a newer scheme; each step is a static
 * method named by the schemes it goes between and changes Database.DB in place.
 */
package com.ixvara.mementofx.db;

import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Brings database files written by older versions to the current scheme. Database.migration runs
 * these steps and commits afterwards.
 */
public class DatabaseMigrations {
    private static final Logger log = Logger.getLogger(DatabaseMigrations.class.getName());

    /**
     * Entries stored under scheme 1 are not read back as they are: every library's data version
     * is set to 0, so the next sync pulls all its entries again and stores them in the current
     * form. Changes still waiting to be pushed are kept, and the merge keeps their values.
     */
    public static void migrate_1_to_2() {
        Map<String, LocalLibrary> libraries = Database.DB.libraries();
        // Walks a copy of the values, so the puts below never change the collection being
        // iterated.
        for (LocalLibrary library : new ArrayList<>(libraries.values())) {
            library.setDataVersion(0);
            // The changed library is put back under its own UUID so the change goes through the
            // map, not only into the object taken from it.
            libraries.put(library.getUuid(), library);
            log.info("Library " + library.getUuid() + " will pull all entries again");
        }
    }
}
