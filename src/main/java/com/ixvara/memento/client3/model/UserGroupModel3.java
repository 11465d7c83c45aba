/*
 * Read-only Gson-mapped group, identified by a numeric id with a display title; LibraryRightModel3
 * holds one when a right belongs to a group.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group of team users.
 */
public class UserGroupModel3 implements Serializable {
    @SerializedName("id") private long mId;
    @SerializedName("title") private String mTitle;

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
