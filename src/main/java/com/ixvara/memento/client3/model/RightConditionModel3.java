/*
 * Pair of a right name and a condition string with no setters, matched by
 * LibraryRightModel3.getConditionsByRight through getRight.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Condition of a "write" or "delete" right with code 3: the condition is the number of a user
 * field that must contain the current user.
 */
public class RightConditionModel3 implements Serializable {
    @SerializedName("right") private String mRight;
    @SerializedName("condition") private String mCondition;

    /**
     * Both values are stored as given, with no check, so a null right makes the condition
     * invisible to getConditionsByRight.
     */
    public RightConditionModel3(String right, String condition) {
        mRight = right;
        mCondition = condition;
    }

    public String getRight() {
        return mRight;
    }

    public String getCondition() {
        return mCondition;
    }
}
