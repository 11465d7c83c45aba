/*
 * Pulls a library's entries with a POST of its UUID and the client's model and data versions.
 * After the base error check, the result maps the entries with Gson and reads the new data
 * version, the optional right, the last comment time and the team version.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST to "pull_entries3": entries changed after the data version sent (0 gives all entries).
 * The server answers "model_not_equal" when the client's model version is not current.
 */
public class MementoPullEntriesCommand3 extends MementoLibraryCommandBase3<MementoPullEntriesCommand3.PullEntriesResult,
        MementoLibraryCommandBase3.MementoLibraryAttrBase> {
    public static class PullEntriesResult extends MementoResultBase3 {
        /**
         * Starts empty, so getEntries never gives null, even after an error.
         */
        private List<EntryModel3> mEntries = new ArrayList<>();
        private long mDataVersion;
        private LibraryRightModel3 mRight;
        private long mLastCommentTime;
        private long mTeamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // After an error, the result keeps its defaults: no entries, zero versions and a null
            // right.
            if (isHaveError()) {
                return;
            }

            Gson gson = new Gson();
            // "entries" and "data_version" are required.
            mEntries = new ArrayList<>(Arrays.asList(gson.fromJson(body.getJSONArray("entries").toString(), EntryModel3[].class)));
            mDataVersion = body.getLong("data_version");
            // Sent to users who are not the owner; null otherwise.
            if (body.has("right")) {
                mRight = gson.fromJson(body.getJSONObject("right").toString(), LibraryRightModel3.class);
            }
            // A missing key gives 0 for this value and for the team version.
            mLastCommentTime = body.optLong("last_comment_time", 0);
            mTeamVersion = body.optLong("team_version", 0);
        }

        public List<EntryModel3> getEntries() {
            return mEntries;
        }

        public long getDataVersion() {
            return mDataVersion;
        }

        public LibraryRightModel3 getRight() {
            return mRight;
        }

        /**
         * Edit time of the newest comment of the library; 0 when there are none.
         */
        public long getLastCommentTime() {
            return mLastCommentTime;
        }

        public long getTeamVersion() {
            return mTeamVersion;
        }
    }

    public MementoPullEntriesCommand3(String sessionId, MementoLibraryCommandBase3.MementoLibraryAttrBase attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "pull_entries3";
    }

    @Override
    protected PullEntriesResult createResultInstance() {
        return new PullEntriesResult();
    }
}
