/*
 * Per-field right of one user. The number matches the "n" key of FieldValueModel3.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Right of a user on one field: 0 invisible, 1 read-only. A field without a record keeps the
 * library right.
 */
public class FieldRightModel3 implements Serializable {
    @SerializedName("n") public int mNumber;
    @SerializedName("right") private int mRight;

    /**
     * Gson still builds instances without this constructor, so mapped objects skip it.
     */
    public FieldRightModel3(int number, int right) {
        mNumber = number;
        mRight = right;
    }

    public int getRight() {
        return mRight;
    }

    public void setRight(int right) {
        mRight = right;
    }
}
