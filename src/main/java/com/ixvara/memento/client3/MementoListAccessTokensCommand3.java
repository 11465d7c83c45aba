/*
 * Defines the list_access_tokens command on the authorized GET base, and its result, which parses
 * the tokens array from the reply into AccessToken3 objects.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.AccessToken3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoListAccessTokensCommand3 extends MementoGetCommandWithAuthorizeBase<MementoListAccessTokensCommand3.ListAccessTokensResult> {
    public MementoListAccessTokensCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    public String getCommandName() {
        return "list_access_tokens";
    }

    @Override
    protected ListAccessTokensResult createResultInstance() {
        return new ListAccessTokensResult();
    }

    public static class ListAccessTokensResult extends MementoResultBase3 {
        private List<AccessToken3> tokens = new ArrayList<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // When the base result flags an error, the token list stays empty.
            if(isHaveError()){
                return;
            }

            // tokens is a required key, and a missing one throws JSONException. A parsed reply
            // replaces the empty default with a fixed-size list.
            tokens = Arrays.asList(new Gson().fromJson(body.getJSONArray("tokens").toString(), AccessToken3[].class));
        }

        public List<AccessToken3> getTokens() {
            return tokens;
        }
    }
}
