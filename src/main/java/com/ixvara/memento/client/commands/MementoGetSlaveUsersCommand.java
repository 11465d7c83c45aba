/*
 * Defines an authorized GET command named get_slave_users that sends no request body and no
 * parameters, together with the result it fills from the server reply. createResultInstance
 * supplies a SlaveUsersResult, which reports a body only for HTTP 200 and then parses users,
 * groups, storage and an optional remaining-user count with Gson. Each SlaveUser maps
 * single-letter JSON keys to fields and can turn itself into a UserProfileModel3.
 */
package com.ixvara.memento.client.commands;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetSlaveUsersCommand extends MementoCommandWithAuthorizeBase<MementoGetSlaveUsersCommand.SlaveUsersResult> {
    public static class SlaveUsersResult extends MementoResultBase {
        private List<SlaveUser> users = new ArrayList<>();
        private List<UserGroupModel3> groups = new ArrayList<>();
        private UserStorageModel3 storage;
        private Integer leftSlaveUser;

        /**
         * Reports a body only for status 200; codes such as 201 or 204 report none.
         */
        @Override
        public boolean haveResponseBody(int responseCode) {
            return responseCode == 200;
        }

        @Override
        public void setBody(JSONObject body) throws JSONException {
            Gson gson = new Gson();

            // The users, groups and storage keys are required: a missing one makes getJSONArray or
            // getJSONObject throw JSONException. Each parsed list replaces the empty default with
            // a fixed-size Arrays.asList view.
            users = Arrays.asList(gson.fromJson(body.getJSONArray("users").toString(), SlaveUser[].class));
            groups = Arrays.asList(gson.fromJson(body.getJSONArray("groups").toString(), UserGroupModel3[].class));
            storage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // left_users is optional. When it is absent the count is null rather than zero, so
            // callers must tell "unknown" apart from "none left".
            leftSlaveUser = body.has("left_users") ? body.getInt("left_users") : null;
        }


        public Integer getLeftSlaveUser() {
            return leftSlaveUser;
        }

        public List<SlaveUser> getUsers() {
            return users;
        }

        public UserStorageModel3 getStorage() {
            return storage;
        }

        public List<UserGroupModel3> getGroups(){
            return groups;
        }
    }

    public static class SlaveUser implements ITitledObject{
        /**
         * The SerializedName annotations bind these fields to one-letter keys, so a reply object
         * with keys l and e fills login and email.
         */
        @SerializedName("l")private String login;
        @SerializedName("e")private String email;
        @SerializedName("d")private boolean deleted;
        @SerializedName("a")private String avatar;
        @SerializedName("n")private String fullName;
        @SerializedName("g")private List<Long> groups = new ArrayList<>();

        public SlaveUser(String login, String email) {
            this.login = login;
            this.email = email;
        }

        public SlaveUser(){

        }

        public void setGroups(List<Long> groups) {
            this.groups = groups;
        }

        public List<Long> getGroups(){
            return groups;
        }

        public String getLogin() {
            return login;
        }

        public String getEmail() {
            return email;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public SlaveUser setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public SlaveUser setEmail(String email) {
            this.email = email;
            return this;
        }

        @Override
        public String getTitle() {
            return login;
        }

        /**
         * Builds a fresh profile from login, full name, avatar and email on every call. The
         * deleted flag and groups are not copied.
         */
        public UserProfileModel3 getProfile(){
            UserProfileModel3 profile = new UserProfileModel3();
            profile.setUsername(login);
            profile.setName(fullName);
            profile.setAvatar(avatar);
            profile.setEmail(email);
            return profile;
        }
    }

    public MementoGetSlaveUsersCommand(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_slave_users";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected SlaveUsersResult createResultInstance() {
        return new SlaveUsersResult();
    }
}
