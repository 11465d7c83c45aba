/*
 * Holds the parts of one field value, and its equals decides whether a value counts as changed
 * against its saved copy. The copy constructor and setRefs copy the reference list, so two
 * contents never share it. The reference list may be null or empty, and both count as no
 * references in equals and hashCode.
 */
package com.ixvara.mementofx.db.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The value of one field: a string, an integer, a real number, attributes (JSON) and, for link
 * fields, the UUIDs of the linked entries. Which parts are used depends on the field type. Kept as
 * JSON by Gson (prefilled entries, relation attributes).
 */
public class FieldContent {
    private String mStringContent;
    private Integer mIntContent;
    private Double mRealContent;
    private String mAttr;
    /**
     * Null until refs are set or getRefs is first called.
     */
    private List<String> mRefs;

    public FieldContent() {
    }

    /**
     * A copy that shares no list with the source.
     */
    public FieldContent(FieldContent source) {
        mStringContent = source.mStringContent;
        mIntContent = source.mIntContent;
        mRealContent = source.mRealContent;
        mAttr = source.mAttr;
        // A null list stays null, so the copy equals the source.
        mRefs = source.mRefs != null ? new ArrayList<>(source.mRefs) : null;
    }

    public String getStringContent() {
        return mStringContent;
    }

    public void setStringContent(String stringContent) {
        mStringContent = stringContent;
    }

    public Integer getIntContent() {
        return mIntContent;
    }

    public void setIntContent(Integer intContent) {
        mIntContent = intContent;
    }

    public Double getRealContent() {
        return mRealContent;
    }

    public void setRealContent(Double realContent) {
        mRealContent = realContent;
    }

    /**
     * Attributes of the value as JSON, or null.
     */
    public String getAttr() {
        return mAttr;
    }

    public void setAttr(String attr) {
        mAttr = attr;
    }

    /**
     * The linked entry UUIDs. The returned list is the content's own list, so adding to or
     * removing from it changes the content.
     */
    public List<String> getRefs() {
        if (mRefs == null) {
            // Created on demand, so callers can add to the result; this turns null into an empty
            // list, which leaves equals unchanged.
            mRefs = new ArrayList<>();
        }
        return mRefs;
    }

    /**
     * Keeps a copy of the given list, so a fixed-size list can be passed.
     */
    public void setRefs(List<String> refs) {
        mRefs = refs != null ? new ArrayList<>(refs) : null;
    }

    public void addRef(String entryUUID) {
        getRefs().add(entryUUID);
    }

    public void clearRef() {
        // Sets the list back to null rather than emptying it; a list already handed out by getRefs
        // stays as it was and no longer belongs to the content.
        mRefs = null;
    }

    /**
     * No references and an empty reference list count as the same value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldContent that = (FieldContent) o;
        // The parts are compared as values, so 1.0 against 1.0 matches while a null number against
        // 0 does not.
        return Objects.equals(mStringContent, that.mStringContent) &&
                Objects.equals(mIntContent, that.mIntContent) &&
                Objects.equals(mRealContent, that.mRealContent) &&
                Objects.equals(mAttr, that.mAttr) &&
                Objects.equals(refsOrEmpty(), that.refsOrEmpty());
    }

    @Override
    public int hashCode() {
        // Uses the same refsOrEmpty as equals, so a null list and an empty one also give the same
        // hash.
        return Objects.hash(mStringContent, mIntContent, mRealContent, mAttr, refsOrEmpty());
    }

    private List<String> refsOrEmpty() {
        // A fresh list on each call, so the caller never gets a shared list to change.
        return mRefs != null ? mRefs : new ArrayList<>();
    }
}
