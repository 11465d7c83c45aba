/*
 * Entry record mapped by Gson. The copy constructor gives a push payload that starts with no field
 * values. Lookups by field number scan the value list.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored and transferred form of an entry. Times are epoch milliseconds; status 2 marks a deleted
 * (trashed) entry.
 */
public class EntryModel3 implements Serializable {
    @SerializedName("uuid") public String mUUID;
    @SerializedName("create_time") public long mCreateTime;
    @SerializedName("edit_time") public long mEditTime;
    @SerializedName("author") public String mAuthor;
    @SerializedName("status") public int mStatus;
    @SerializedName("order_time") public long mOrderTime;
    /**
     * Kept empty when the JSON has no "fields", because Gson runs the no-argument constructor.
     */
    @SerializedName("fields") public List<FieldValueModel3> mFieldValues = new ArrayList<>();

    public EntryModel3() {
    }

    /**
     * Copies everything except the field values; the copy starts with an empty value list, so a
     * push can carry only the changed fields.
     */
    public EntryModel3(EntryModel3 source) {
        mUUID = source.mUUID;
        mCreateTime = source.mCreateTime;
        mEditTime = source.mEditTime;
        mAuthor = source.mAuthor;
        mStatus = source.mStatus;
        mOrderTime = source.mOrderTime;
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * 2 marks a trashed entry.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * The first value with this field number, or null.
     */
    public FieldValueModel3 getFieldByNumber(Integer number) {
        for (FieldValueModel3 f : mFieldValues) {
            // number is unboxed for the comparison, so it must not be null. When numbers repeat,
            // the earliest value wins.
            if (f.mNumber == number) {
                return f;
            }
        }
        return null;
    }
}
