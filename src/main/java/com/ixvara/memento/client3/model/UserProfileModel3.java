/*
 * Gson-mapped user profile whose setters return the instance so calls can be chained; the two
 * display helpers choose between name and username.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Public profile of a user. The avatar is an image URL, or null.
 */
public class UserProfileModel3 implements Serializable {
    @SerializedName("username") private String mUsername;
    @SerializedName("name") private String mName;
    @SerializedName("email") private String mEmail;
    @SerializedName("avatar") private String mAvatar;

    public String getUsername() {
        return mUsername;
    }

    /**
     * Each setter returns this, e.g. new UserProfileModel3().setUsername("lead").setName("Team
     * Lead").
     */
    public UserProfileModel3 setUsername(String username) {
        mUsername = username;
        return this;
    }

    public String getName() {
        return mName;
    }

    public UserProfileModel3 setName(String name) {
        mName = name;
        return this;
    }

    public String getEmail() {
        return mEmail;
    }

    public UserProfileModel3 setEmail(String email) {
        mEmail = email;
        return this;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public UserProfileModel3 setAvatar(String avatar) {
        mAvatar = avatar;
        return this;
    }

    /**
     * The full name, or the username when no name is set.
     */
    public String getDisplayName() {
        // StringUtils.isNotEmpty treats both a null and an empty name as unset, so the result
        // falls back to the username, which may itself be null.
        return StringUtils.isNotEmpty(mName) ? mName : mUsername;
    }

    /**
     * "Full name (username)", or the username when no name is set.
     */
    public String getDisplayNameFull() {
        // With name "Team Lead" and username "lead" this gives "Team Lead (lead)"; with an empty
        // name just "lead".
        return StringUtils.isNotEmpty(mName) ? mName + " (" + mUsername + ")" : mUsername;
    }
}
