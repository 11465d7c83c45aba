/*
 * A serializable record of a pending file upload, set once by the constructor and only read
 * afterwards.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;

/**
 * A local file the cloud asked for and that is waiting to be uploaded: the library, the number of
 * the field holding it and the file's path in local storage.
 */
public class CloudFileTaskItem implements Serializable {
    /**
     * No serialVersionUID is declared, so adding, removing or retyping these fields changes the
     * default serial form, and items serialized before may no longer read back.
     */
    private String mLibUUID;
    private int mFieldNumber;
    private String mPath;

    public CloudFileTaskItem(String libUUID, int fieldNumber, String path) {
        mLibUUID = libUUID;
        mFieldNumber = fieldNumber;
        mPath = path;
    }

    public String getLibUUID() {
        return mLibUUID;
    }

    public int getFieldNumber() {
        return mFieldNumber;
    }

    public String getPath() {
        return mPath;
    }
}
