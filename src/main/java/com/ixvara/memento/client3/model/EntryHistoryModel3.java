/*
 * Revision record mapped by Gson, holding the field values from before one change.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One revision record of an entry: the field values as they were before the change made by
 * author at time (epoch milliseconds).
 */
public class EntryHistoryModel3 implements Serializable {
    @SerializedName("id") public long id;
    @SerializedName("entry") public String entryId;
    @SerializedName("author") public String author;
    @SerializedName("time") public long time;
    /**
     * Gson runs the implicit constructor, so a body without "fields" leaves this list empty. An
     * explicit null sets it to null.
     */
    @SerializedName("fields") public List<FieldValueModel3> fields = new ArrayList<>();
}
