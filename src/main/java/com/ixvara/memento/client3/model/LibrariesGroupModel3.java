/*
 * Library group record filled by Gson. It has getters only, so its values come only from parsed
 * JSON.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A folder of libraries in the library tree, owned by one user.
 */
public class LibrariesGroupModel3 implements Serializable {
    @SerializedName("id") private long mId;
    @SerializedName("title") private String mTitle;
    @SerializedName("owner") private String mOwner;

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getOwner() {
        return mOwner;
    }
}
