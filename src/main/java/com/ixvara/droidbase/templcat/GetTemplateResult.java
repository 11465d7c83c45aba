/*
 * Parses the response to a single catalog template request: the base class handles the envelope,
 * then the template text is read from the body key.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client3.MementoResultBase3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One catalog template: {"body": "<template JSON>"}.
 */
public class GetTemplateResult extends MementoResultBase3 {
    private String mTemplateBody;

    @Override
    public void setBody(JSONObject body) throws JSONException {
        super.setBody(body);
        // On an error the body is not read, and getTemplateBody stays null.
        if (isHaveError()) {
            return;
        }
        // getString throws JSONException when the key is missing.
        mTemplateBody = body.getString("body");
    }

    public String getTemplateBody() {
        return mTemplateBody;
    }
}
