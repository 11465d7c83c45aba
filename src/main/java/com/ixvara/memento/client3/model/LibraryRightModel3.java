package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Rights of one user, group or the public on a library. mUserLogin is a login, "@" plus a group
 * title, or "_all_memento_users_". Read: 0 none, 1 all, 2 own entries. Write and delete: 0 none,
 * 1 all, 2 own entries, 3 by condition. An empty model denies everything.
 */
public class LibraryRightModel3 implements Serializable {
    @SerializedName("user") public String mUserLogin;
    @SerializedName("read") public int mRead;
    @SerializedName("write") public int mWrite;
    @SerializedName("create") public boolean mCreate;
    @SerializedName("delete") public int mDelete;
    /**
     * The user has not accepted the invitation yet.
     */
    @SerializedName("wait") private boolean mWait;
    /**
     * Set by the server when the right belongs to a user group.
     */
    @SerializedName("group") private UserGroupModel3 mGroup;
    @SerializedName("conditions") private List<RightConditionModel3> mConditions = new ArrayList<>();
    @SerializedName("fields") private List<FieldRightModel3> mFields = new ArrayList<>();

    public int getRead() {
        return mRead;
    }

    public int getWrite() {
        return mWrite;
    }

    public int getDelete() {
        return mDelete;
    }

    public boolean isCreate() {
        return mCreate;
    }

    public boolean isWait() {
        return mWait;
    }

    public boolean isRightForGroup() {
        return mGroup != null;
    }

    public UserGroupModel3 getGroup() {
        return mGroup;
    }

    /**
     * The live list; callers edit it in place before saving.
     */
    public List<RightConditionModel3> getConditions() {
        return mConditions;
    }

    /**
     * Conditions of one right type ("write" or "delete"), as a new list.
     */
    public List<RightConditionModel3> getConditionsByRight(String right) {
        return mConditions.stream().filter(c -> right.equals(c.getRight())).collect(Collectors.toList());
    }

    /**
     * The live list of field rights; a right that came without one gets an empty list to edit.
     */
    public List<FieldRightModel3> getFields() {
        if (mFields == null) {
            mFields = new ArrayList<>();
        }
        return mFields;
    }

    /**
     * The first field right with this number, or null.
     */
    public FieldRightModel3 findFieldByNumber(int number) {
        for (FieldRightModel3 f : mFields) {
            if (f.mNumber == number) {
                return f;
            }
        }
        return null;
    }

    /**
     * True when the model grants nothing, which is how a removed user comes back from the server.
     */
    public boolean isAllDeny() {
        return mRead == 0 && mWrite == 0 && mDelete == 0 && !mCreate;
    }
}
