/*
 * Comment record mapped by Gson under the given keys.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One comment of a library. entryId is the entry UUID, or "root" for a comment on the library
 * itself. Times are epoch milliseconds.
 */
public class EntryCommentModel3 implements Serializable {
    @SerializedName("id") public long id;
    /**
     * Holds the entry UUID, or "root" for a comment on the library.
     */
    @SerializedName("entry") public String entryId;
    @SerializedName("author") public String author;
    @SerializedName("message") public String message;
    @SerializedName("create_time") public long createTime;
    @SerializedName("edit_time") public long editTime;
}
