/*
 * Defines the get_team library command and its result. After the base result has checked for
 * errors, the result holds the team's user profiles and a team version number parsed from the
 * reply.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.UserProfileModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetLibraryTeamCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryTeamCommand3.GetLibraryTeamResult,
        MementoLibraryCommandBase3.MementoLibraryAttrBase> {
    public static class GetLibraryTeamResult extends MementoResultBase3 {
        private List<UserProfileModel3> mTeamUsers = new ArrayList<>();
        private long mTeamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On error the team list stays empty and the version stays 0.
            if(isHaveError()){
                return;
            }

            Gson gson = new Gson();
            mTeamUsers = Arrays.asList(gson.fromJson(body.getJSONArray("team").toString(), UserProfileModel3[].class));
            // team_version is required and read with getInt, so a missing or non-numeric value
            // throws JSONException. The int widens into the long field.
            mTeamVersion = body.getInt("team_version");
        }

        public List<UserProfileModel3> getTeamUsers() {
            return mTeamUsers;
        }

        public long getTeamVersion() {
            return mTeamVersion;
        }
    }

    public MementoGetLibraryTeamCommand3(String sessionId, MementoLibraryCommandBase3.MementoLibraryAttrBase attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "get_team";
    }

    @Override
    protected GetLibraryTeamResult createResultInstance() {
        return new GetLibraryTeamResult();
    }
}
