/*
 * Gson-mapped subscription: plan, status and next payment time as a raw long, with no logic.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's current subscription.
 */
public class SubscriptionModel3 {
    @SerializedName("plan") public String mPlan;
    @SerializedName("status") public String mStatus;
    @SerializedName("next_payment") public long mNextPaymentTime;
}
