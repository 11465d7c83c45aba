/*
 * Gson-mapped holder of library-wide options with public fields and no logic; three of the four
 * settings arrive as raw JSON strings that other code must parse, and only unique names is a plain
 * flag.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Library-wide options sent with the library model: entry pages, unique entry names, triggers
 * and the script permissions, the JSON values as strings.
 */
public class LibraryOptionsModel3 implements Serializable {
    @SerializedName("entry_pages") public String mEntryPages;
    @SerializedName("unique_names") public boolean mUniqueNames;
    @SerializedName("triggers") public String mTriggers;
    @SerializedName("scripts_permissions") public String mScriptsPermissions;
}
