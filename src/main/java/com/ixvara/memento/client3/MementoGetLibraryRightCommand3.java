/*
 * Defines the get_rights3 library command and its result, which reads the per-user rights list,
 * the library descriptor and notification settings from the reply. The result first lets
 * MementoResultBase3 process the body and stops there if an error was flagged.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.LibraryUserNotificationsModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetLibraryRightCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryRightCommand3.GetLibraryRightResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {
    public static class GetLibraryRightResult extends MementoResultBase3{
        private List<LibraryRightModel3> mUserRights = new ArrayList<>();
        private LibraryDescriptor3 mDescriptor;
        private LibraryUserNotificationsModel3 mNotifications;
        private boolean mAllowNotifications;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On an error the rights list stays empty, and descriptor and notifications stay null.
            if(isHaveError()){
                return;
            }

            Gson gson = new Gson();
            // users and descriptor are required keys; a missing one throws JSONException.
            mUserRights = Arrays.asList(gson.fromJson(body.getJSONArray("users").toString(), LibraryRightModel3[].class));
            mDescriptor = gson.fromJson(body.getJSONObject("descriptor").toString(), LibraryDescriptor3.class);
            // notifications is optional and stays null when absent. allow_notifications defaults
            // to false when absent.
            if(body.has("notifications")){
                mNotifications = gson.fromJson(body.getJSONObject("notifications").toString(), LibraryUserNotificationsModel3.class);
            }
            mAllowNotifications = body.optBoolean("allow_notifications", false);
        }

        public List<LibraryRightModel3> getUserRights(){
            return mUserRights;
        }

        /**
         * Scans linearly and returns the first right whose login equals the given one, or null
         * when no entry matches, for example before a successful parse.
         */
        public LibraryRightModel3 findRightForUser(String userLogin){
            for(LibraryRightModel3 r : mUserRights){
                if(r.mUserLogin.equals(userLogin)){
                    return r;
                }
            }
            return null;
        }

        public LibraryUserNotificationsModel3 getNotifications() {
            return mNotifications;
        }

        public LibraryDescriptor3 getDescriptor() {
            return mDescriptor;
        }

        public boolean isAllowNotifications() {
            return mAllowNotifications;
        }
    }

    public MementoGetLibraryRightCommand3(String sessionId, String libUUID) {
        // Only the library UUID varies; the other two attribute values are always passed as 0L.
        super(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, 0L, 0L));
    }

    @Override
    public String getCommandName() {
        return "get_rights3";
    }

    @Override
    protected GetLibraryRightResult createResultInstance() {
        return new GetLibraryRightResult();
    }
}
