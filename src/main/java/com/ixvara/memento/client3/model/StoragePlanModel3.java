/*
 * Gson-mapped plan offer with public fields only; the price stays the server's string and the max
 * limit a long.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

/**
 * A plan offered for purchase.
 */
public class StoragePlanModel3 {
    @SerializedName("plan") public String mPlan;
    @SerializedName("max") public long mMax;
    @SerializedName("slave_users") public int mSlaveUsers;
    @SerializedName("price") public String mPrice;
}
