/*
 * Names by UUID the library whose pending entry changes have all been sent to the cloud.
 */
package com.ixvara.mementofx.events;

/**
 * All pending entry changes of a library were pushed to the cloud.
 */
public class PushEntriesCompleteEvent {
    private final String mLibUUID;

    public PushEntriesCompleteEvent(String libUUID) {
        mLibUUID = libUUID;
    }

    public String getLibUUID() {
        return mLibUUID;
    }
}
