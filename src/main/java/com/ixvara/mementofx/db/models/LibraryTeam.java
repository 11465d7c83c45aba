/*
 * A serializable holder filled once by its constructor; getUsers hands out the internal set
 * itself, so a caller that changes that set changes this team.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The usernames of the people working in a library, with the server's version of that list.
 */
public class LibraryTeam implements Serializable {
    private HashSet<String> mUsers;
    private long mVersion;

    public LibraryTeam(Set<String> users, long version) {
        // The users are copied into a new set, so later changes to the caller's set do not reach
        // this team; a null set throws here.
        mUsers = new HashSet<>(users);
        mVersion = version;
    }

    public Set<String> getUsers() {
        return mUsers;
    }

    public long getVersion() {
        return mVersion;
    }
}
