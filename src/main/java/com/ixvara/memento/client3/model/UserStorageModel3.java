/*
 * Read-only Gson-mapped snapshot of the account's plan and storage; values change only when a new
 * instance is deserialized, as there are no setters.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The account's plan and cloud storage: bytes used and allowed, team licences and the desktop
 * edition ("lite" or "full") the plan allows.
 */
public class UserStorageModel3 implements Serializable {
    @SerializedName("plan") private String mPlan;
    @SerializedName("used") private long mUsed;
    @SerializedName("max") private long mMax;
    @SerializedName("slave_users") private int mSlaveUsers;
    @SerializedName("desktop_version") private String mDesktopVersion;

    public String getPlan() {
        return mPlan;
    }

    /**
     * Bytes used; compared with getMax it gives the space left, e.g. used 3,000 of max 10,000
     * leaves 7,000.
     */
    public long getUsed() {
        return mUsed;
    }

    public long getMax() {
        return mMax;
    }

    public int getSlaveUsers() {
        return mSlaveUsers;
    }

    public String getDesktopVersion() {
        return mDesktopVersion;
    }
}
