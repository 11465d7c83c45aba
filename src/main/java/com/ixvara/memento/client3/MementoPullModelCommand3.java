/*
 * Pulls a library's structure with a POST of the library attributes. After the base error check,
 * the result reads the model version, title, icon, optional key and options, then maps each field
 * template separately with Gson into a map keyed by template UUID.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryOptionsModel3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST to "pull_model3": the library structure. Field templates come back with their deleted
 * mark, so a deleted field is reported rather than left out.
 */
public class MementoPullModelCommand3 extends MementoLibraryCommandBase3<MementoPullModelCommand3.PullModelResult,
        MementoLibraryCommandBase3.MementoLibraryAttrBase> {
    public static class PullModelResult extends MementoResultBase3 {
        /**
         * Starts empty, so the getter never gives null. A template whose UUID repeats replaces the
         * earlier one.
         */
        private Map<String, FieldTemplateModel3> mFieldTemplates = new HashMap<>();
        private long mModelVersion;
        private String mTitle;
        private String mIcon;
        private String mAESKey;
        private LibraryOptionsModel3 mLibraryOptions;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // After an error: an empty map, model version 0 and null strings and options.
            if (isHaveError()) {
                return;
            }

            Gson gson = new Gson();
            // "model_version", "title", "options" and "fields" are required.
            mModelVersion = body.getLong("model_version");
            mTitle = body.getString("title");
            // A missing key and a JSON null both give null, here and for the key below.
            mIcon = body.optString("icon", null);
            // Present only for encrypted libraries.
            mAESKey = body.optString("aes_key", null);
            mLibraryOptions = gson.fromJson(body.getJSONObject("options").toString(), LibraryOptionsModel3.class);
            JSONArray fields = body.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                // mDeleted stays null when the template's object has no "deleted" key.
                FieldTemplateModel3 field = gson.fromJson(fields.getJSONObject(i).toString(), FieldTemplateModel3.class);
                // Two templates with UUID "a" leave one map entry, holding the second.
                mFieldTemplates.put(field.mTemplateUUID, field);
            }
        }

        /**
         * Templates by template UUID.
         */
        public Map<String, FieldTemplateModel3> getFieldTemplates() {
            return mFieldTemplates;
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getIcon() {
            return mIcon;
        }

        /**
         * The library key, or null for an unencrypted library.
         */
        public String getAESKey() {
            return mAESKey;
        }

        public LibraryOptionsModel3 getLibraryOptions() {
            return mLibraryOptions;
        }
    }

    public MementoPullModelCommand3(String sessionId, MementoLibraryCommandBase3.MementoLibraryAttrBase attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "pull_model3";
    }

    @Override
    protected PullModelResult createResultInstance() {
        return new PullModelResult();
    }
}
