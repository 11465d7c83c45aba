/*
 * Exposes the users of a user field to Rhino scripts. init copies the username, display name and
 * email from a UserProfileModel3, and setNext chains several users so scripts walk them with
 * next().
 */
package com.ixvara.droidbase.script.js;

import com.ixvara.memento.client3.model.UserProfileModel3;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * A user of a user field as scripts see it. Several users form a chain walked with next(), which
 * gives null after the last one.
 */
public class JSUsers extends ScriptableObject {
    private String username;
    private String name;
    private String email;
    private JSUsers next;

    public JSUsers() {
    }

    /**
     * Copies the three values at call time, so later changes to the profile are not seen; a null
     * profile throws NullPointerException.
     */
    public void init(UserProfileModel3 userProfile) {
        this.username = userProfile.getUsername();
        // name() returns this display name, not the username.
        this.name = userProfile.getDisplayName();
        this.email = userProfile.getEmail();
    }

    public void setNext(JSUsers next) {
        this.next = next;
    }

    @Override
    public String getClassName() {
        return "JSUsers";
    }

    @JSFunction
    public String username() {
        return username;
    }

    @JSFunction
    public String name() {
        return name;
    }

    @JSFunction
    public String email() {
        return email;
    }

    @JSFunction
    public JSUsers next() {
        return next;
    }
}
