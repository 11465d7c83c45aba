/*
 * Defines an authorized GET command named get_libs3, with no body or parameters, and the result
 * that describes the caller's libraries. After the base result checks for an error, setBody parses
 * owned libraries, storage and the user profile, plus optional managed libraries, library groups
 * and a master name. getByUUID then looks up a library by UUID among the parsed owned libraries.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetMyLibrariesCommand3 extends MementoCommandWithAuthorizeBase<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {
    public static class GetMyLibrariesResult extends MementoResultBase3 {
        private List<LibraryDescriptor3> mLibraries = new ArrayList<>();
        private List<LibraryDescriptor3> mManagedLibraries = new ArrayList<>();
        private UserStorageModel3 mUserStorage;
        private String master;
        private UserProfileModel3 userProfile;
        private List<LibrariesGroupModel3> librariesGroups = new ArrayList<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On error every list stays empty, and storage, master and profile stay null.
            if(isHaveError()){
                return;
            }

            Gson gson = new Gson();
            // libraries, storage and user_profile are required keys. A missing one throws
            // JSONException partway through, so fields parsed before it keep their new values and
            // later ones stay unset.
            mLibraries = Arrays.asList(gson.fromJson(body.getJSONArray("libraries").toString(), LibraryDescriptor3[].class));
            // managed_libraries and libraries_groups are optional; when absent the empty default
            // lists are kept.
            if(body.has("managed_libraries")){
                mManagedLibraries = Arrays.asList(gson.fromJson(body.getJSONArray("managed_libraries").toString(), LibraryDescriptor3[].class));
            }

            mUserStorage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // master falls back to null, not an empty string, when the key is absent.
            master = body.optString("master", null);
            userProfile = gson.fromJson(body.getJSONObject("user_profile").toString(), UserProfileModel3.class);
            if(body.has("libraries_groups")){
                librariesGroups = Arrays.asList(gson.fromJson(body.getJSONArray("libraries_groups").toString(), LibrariesGroupModel3[].class));
            }
        }

        public List<LibraryDescriptor3> getManagedLibraries() {
            return mManagedLibraries;
        }

        public List<LibraryDescriptor3> getLibraries() {
            return mLibraries;
        }

        public List<LibrariesGroupModel3> getLibrariesGroups() {
            return librariesGroups;
        }

        public String getMaster() {
            return master;
        }

        public UserStorageModel3 getUserStorage() {
            return mUserStorage;
        }

        /**
         * Searches only the owned libraries, not the managed ones, and returns the first
         * descriptor whose model UUID equals the argument, or null.
         */
        public LibraryDescriptor3 getByUUID(String uuid){
            for(LibraryDescriptor3 d : mLibraries){
                if(d.mModel.mUUID.equals(uuid)){
                    return d;
                }
            }
            return null;
        }

        public UserProfileModel3 getUserProfile() {
            return userProfile;
        }
    }

    public MementoGetMyLibrariesCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_libs3";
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
    protected GetMyLibrariesResult createResultInstance() {
        return new GetMyLibrariesResult();
    }
}
