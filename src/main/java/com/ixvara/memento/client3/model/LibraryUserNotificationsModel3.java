/*
 * Gson-mapped trio of independent on/off flags, one per event kind; it holds no logic and, unlike
 * the other models, is not Serializable.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

/**
 * Which library events the current user is notified about.
 */
public class LibraryUserNotificationsModel3 {
    @SerializedName("new_entries") public boolean mNewEntries;
    @SerializedName("edit_entries") public boolean mEditEntries;
    @SerializedName("comments") public boolean mComments;
}
