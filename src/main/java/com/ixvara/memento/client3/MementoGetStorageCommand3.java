/*
 * Fetches the user's storage with a GET. The result first reads the error code, and only an
 * error-free body is mapped by Gson onto UserStorageModel3.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.UserStorageModel3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET request to "get_storage3" with no body and no parameters.
 */
public class MementoGetStorageCommand3 extends MementoGetCommandWithAuthorizeBase<MementoGetStorageCommand3.GetStorageResult> {
    public static class GetStorageResult extends MementoResultBase3 {
        private UserStorageModel3 mUserStorage;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // After an error, getUserStorage stays null.
            if (isHaveError()) {
                return;
            }
            // A missing "storage" object throws JSONException, which leaves execute unhandled.
            mUserStorage = new Gson().fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
        }

        public UserStorageModel3 getUserStorage() {
            return mUserStorage;
        }
    }

    public MementoGetStorageCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    public String getCommandName() {
        return "get_storage3";
    }

    @Override
    protected GetStorageResult createResultInstance() {
        return new GetStorageResult();
    }
}
