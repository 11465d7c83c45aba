/*
 * Looks up a field template's library in the database by the template's library UUID, without
 * loading or creating anything else.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

public class LibraryHelper {

    /**
     * The stored library the template belongs to, or null when no library with its UUID is
     * stored.
     */
    public static LocalLibrary getLocalLibrary(FieldTemplate template) {
        return Database.DB.libraries().get(template.getLibUUID());
    }
}
