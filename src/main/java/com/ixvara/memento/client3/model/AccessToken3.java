/*
 * API access token mapped by Gson. Access bits combine by addition: read and write give 3, and all
 * four give 15.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * API access token. Access is a bit set: read = 1, write = 2, delete = 4, create = 8. Libraries
 * holds library UUIDs, or "all" for every library of the owner.
 */
public class AccessToken3 {
    @SerializedName("id") private String mId;
    @SerializedName("access") private int mAccess;
    @SerializedName("libraries") private List<String> mLibraries = new ArrayList<>();

    /**
     * A new token without an id (the server assigns it on save): read access to all libraries.
     */
    public static AccessToken3 createDefault() {
        // mId stays null. The token covers the single entry "all".
        AccessToken3 token = new AccessToken3();
        token.mAccess = 1;
        token.mLibraries.add("all");
        return token;
    }

    public String getId() {
        return mId;
    }

    public int getAccess() {
        return mAccess;
    }

    public void setAccess(int access) {
        mAccess = access;
    }

    /**
     * The live list; callers edit it in place before saving the token.
     */
    public List<String> getLibraries() {
        // Returns the live list, not a copy.
        return mLibraries;
    }
}
