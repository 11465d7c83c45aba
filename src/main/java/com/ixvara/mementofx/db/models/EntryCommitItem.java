/*
 * Holds one pending entry change as an entry UUID and a private list of field numbers. Callers ask
 * hasFieldNumber to decide which values of the entry to send.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A change of one entry waiting to be pushed to the cloud: the entry UUID and the numbers of the
 * fields whose values the push must send.
 */
public class EntryCommitItem implements Serializable {
    private String mEntryUUID;
    private ArrayList<Integer> mFieldNumbers;

    public EntryCommitItem(String entryUUID, List<Integer> fieldNumbers) {
        mEntryUUID = entryUUID;
        // Copies the list, so later changes to the caller's list do not reach the item; a null
        // list throws NullPointerException here.
        mFieldNumbers = new ArrayList<>(fieldNumbers);
    }

    public String getEntryUUID() {
        return mEntryUUID;
    }

    public List<Integer> getFieldNumbers() {
        return mFieldNumbers;
    }

    public boolean hasFieldNumber(int fieldNumber) {
        // The int is boxed, so contains compares by value, not by list position.
        return mFieldNumbers.contains(fieldNumber);
    }
}
