/*
 * Creates a library on the server. The attributes add title, icon id, colour and engine version to
 * the library UUID, and the result reads the model version the server assigns.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST to "upload_library3": creates a new, empty library on the server. Its fields follow as a
 * model push.
 */
public class MementoUploadLibraryCommand3 extends MementoLibraryCommandBase3<MementoUploadLibraryCommand3.UploadLibraryResult,
        MementoUploadLibraryCommand3.UploadLibrary> {

    public static class UploadLibrary extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("title") private String title;
        @SerializedName("icon") private String iconId;
        @SerializedName("color") private int color;
        @SerializedName("engine_version") private int engineVersion;

        public UploadLibrary(String libUUID, String title, String iconId, int color, int engineVersion) {
            // Both versions are fixed at 0, since the library does not exist on the server yet.
            super(libUUID, 0, 0);
            this.title = title;
            this.iconId = iconId;
            this.color = color;
            this.engineVersion = engineVersion;
        }
    }

    public static class UploadLibraryResult extends MementoResultBase3 {
        private long mModelVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // After an error, getModelVersion stays 0.
            if (isHaveError()) {
                return;
            }
            // A missing "model_version" in an error-free body throws JSONException out of execute.
            mModelVersion = body.getLong("model_version");
        }

        public long getModelVersion() {
            return mModelVersion;
        }
    }

    public MementoUploadLibraryCommand3(String sessionId, UploadLibrary attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "upload_library3";
    }

    @Override
    protected UploadLibraryResult createResultInstance() {
        return new UploadLibraryResult();
    }
}
