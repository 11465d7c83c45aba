/*
 * Library listing record mapped by Gson, with the identity and look of the library in a nested
 * type.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A cloud library as listed by the server: its identity, owner, the current user's right, the
 * group it is filed in (null for none), the entry count and whether the plan froze it.
 */
public class LibraryDescriptor3 implements Serializable {
    @SerializedName("model") public LibraryModel3 mModel;
    @SerializedName("owner") public String mOwner;
    @SerializedName("right") public LibraryRightModel3 mRight;
    @SerializedName("frozen") public boolean mFrozen;
    /**
     * Boxed, so a missing key or a JSON null gives null rather than group 0.
     */
    @SerializedName("group") public Long groupId;
    @SerializedName("entries") public long mEntries;

    /**
     * Identity and look of a library: UUID, title, icon id and ARGB colour.
     */
    public static class LibraryModel3 implements Serializable {
        @SerializedName("uuid") public String mUUID;
        @SerializedName("title") public String mTitle;
        @SerializedName("icon") public String mIcon;
        /**
         * ARGB colours with the alpha bits set are negative as int: opaque 0xFF2196F3 is
         * -14575885.
         */
        @SerializedName("color") public int mColor;
    }
}
