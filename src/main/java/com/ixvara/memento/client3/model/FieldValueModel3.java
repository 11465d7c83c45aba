/*
 * Field value record mapped by Gson. Only the content kinds that are set are sent, because Gson
 * leaves out null fields. Cloud files and local files are kept in separate lists, each with its
 * own nested type.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of one field of an entry, keyed by the field number. Files appear twice: mRemoteFiles
 * are files already stored in the cloud, mLocalFiles are files this client sends with a push and
 * the server may ask to upload.
 */
public class FieldValueModel3 implements Serializable {
    @SerializedName("n") public int mNumber;
    /**
     * The boxed Integer and Double below let an unset number be null, distinct from 0.
     */
    @SerializedName("s") public String mStringContent;
    @SerializedName("i") public Integer mIntContent;
    @SerializedName("r") public Double mRealContent;
    @SerializedName("refs") public List<String> mRefs;
    @SerializedName("attr") public String mAttr;
    /**
     * Both file lists start empty. Gson writes them as [] and keeps them empty when the key is
     * missing.
     */
    @SerializedName("files") public List<RemoteFileModel3> mRemoteFiles = new ArrayList<>();
    @SerializedName("local_files") public List<LocalFileModel3> mLocalFiles = new ArrayList<>();

    public int getNumber() {
        return mNumber;
    }

    /**
     * A file stored in the cloud. mUID is the cloud file id, mPath the path the file had on the
     * device that added it; mBlobKey and mServingURL are set when the server can serve it directly.
     */
    public static class RemoteFileModel3 implements Serializable {
        @SerializedName("uid") public long mUID;
        @SerializedName("size") public long mSize;
        @SerializedName("path") public String mPath;
        @SerializedName("hash") public String mHash;
        @SerializedName("blob") public String mBlobKey;
        @SerializedName("serving_url") public String mServingURL;
    }

    /**
     * A file kept in this client's local storage; mPath is the path of its local storage URI.
     */
    public static class LocalFileModel3 implements Serializable {
        @SerializedName("path") public String mPath;
        @SerializedName("hash") public String mHash;
        @SerializedName("size") public long mSize;

        /**
         * Hash and size stay unset until prepare: the hash is null and left out, and the size is
         * 0.
         */
        public LocalFileModel3(String path) {
            mPath = path;
        }

        /**
         * Sets what the server compares to decide whether the file must be uploaded.
         */
        public void prepare(String md5, long size) {
            // The hash passed in is an MD5 value.
            mHash = md5;
            mSize = size;
        }
    }
}
