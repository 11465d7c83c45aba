/*
 * Names by UUID the library whose report templates changed; it carries no templates itself.
 */
package com.ixvara.mementofx.events;

/**
 * The report templates of a library were changed.
 */
public class ChangeReportsEvent {
    private final String mLibUUID;

    public ChangeReportsEvent(String libUUID) {
        mLibUUID = libUUID;
    }

    public String getLibUUID() {
        return mLibUUID;
    }
}
