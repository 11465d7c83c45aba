/*
 * Pushes changes to one library with a POST. PushAttr carries either an entry list or a
 * LibraryModelContainer. Gson leaves out the null one, so the body holds "entries" or "model" but
 * not both. The result reads both versions, per-entry error codes and the local files the server
 * wants uploaded. NeedUploadFile links each of those files back to an entry and a field number.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryOptionsModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST to "push3": either changed entries (each carrying only its changed field values) or one
 * change of the library model. Entries the server refuses are listed with an error code; the
 * others are applied.
 */
public class MementoPushCommand3 extends MementoLibraryCommandBase3<MementoPushCommand3.PushResult, MementoPushCommand3.PushAttr> {

    /**
     * Each constructor sets one payload and leaves the other null, which keeps it out of the JSON.
     */
    public static class PushAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        /**
         * Each entry sends its own mFieldValues. An EntryModel3 built with the copy constructor
         * starts with none, so only the values added to it afterwards go out.
         */
        @SerializedName("entries") private List<EntryModel3> entries;
        @SerializedName("model") private LibraryModelContainer model;

        public PushAttr(String libUUID, long modelVersion, long dataVersion, List<EntryModel3> entries) {
            super(libUUID, modelVersion, dataVersion);
            this.entries = entries;
        }

        public PushAttr(String libUUID, long modelVersion, long dataVersion, LibraryModelContainer model) {
            super(libUUID, modelVersion, dataVersion);
            this.model = model;
        }

        /**
         * One change of the library model: changed or deleted fields, and the title, icon and
         * options when they changed. It is queued locally as JSON until pushed.
         */
        public static class LibraryModelContainer {
            /**
             * Always written, including 0. The other fields are left out when null.
             */
            @SerializedName("engine_version") private int engineVersion;
            /**
             * Starts empty, so addField and isEmpty need no null check. An empty list is still
             * written as [].
             */
            @SerializedName("fields") private List<FieldTemplateModel3> fields = new ArrayList<>();
            @SerializedName("title") private String libraryTitle;
            @SerializedName("icon") private String libraryIcon;
            @SerializedName("options") private LibraryOptionsModel3 options;

            public LibraryModelContainer(int engineVersion) {
                this.engineVersion = engineVersion;
            }

            /**
             * Returns this for chaining, e.g. new
             * LibraryModelContainer(v).addField(a).addField(b).
             */
            public LibraryModelContainer addField(FieldTemplateModel3 field) {
                fields.add(field);
                return this;
            }

            public void setLibraryTitle(String libraryTitle) {
                this.libraryTitle = libraryTitle;
            }

            public void setLibraryIcon(String libraryIcon) {
                this.libraryIcon = libraryIcon;
            }

            public void setOptions(LibraryOptionsModel3 options) {
                this.options = options;
            }

            /**
             * Ignores engineVersion: a container holding only the engine version counts as empty.
             */
            public boolean isEmpty() {
                return fields.isEmpty() && libraryTitle == null && libraryIcon == null && options == null;
            }
        }
    }

    public static class PushResult extends MementoResultBase3 {
        private long mDataVersion;
        private long mModelVersion;
        /**
         * Starts empty, so every lookup gives null when the server sent no errors or reported a
         * command error.
         */
        private Map<String, String> mEntryErrors = new HashMap<>();
        /**
         * Stays null when "need_upload" is absent or the command failed.
         */
        private List<NeedUploadFile> mNeedUploadFiles;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // After an error: both versions 0, no entry errors and no upload list.
            if (isHaveError()) {
                return;
            }

            Gson gson = new Gson();
            // Both versions are required; the one that did not change comes back unchanged.
            mDataVersion = body.getLong("data_version");
            mModelVersion = body.getLong("model_version");
            // Absent means every pushed entry was applied.
            if (body.has("entry_errors")) {
                JSONObject errors = body.getJSONObject("entry_errors");
                for (String uuid : errors.keySet()) {
                    mEntryErrors.put(uuid, errors.getString(uuid));
                }
            }
            // Present only when pushed entries refer to local files the server does not have.
            if (body.has("need_upload")) {
                // Arrays.asList gives a fixed-size list over the array, so callers cannot add or
                // remove items.
                mNeedUploadFiles = Arrays.asList(gson.fromJson(body.getJSONArray("need_upload").toString(), NeedUploadFile[].class));
            }
        }

        public long getDataVersion() {
            return mDataVersion;
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        /**
         * The error code for this entry, or null when it was applied.
         */
        public String getEntryUpdateError(String entryUUID) {
            // Also null for a UUID that was not pushed.
            return mEntryErrors.get(entryUUID);
        }

        /**
         * Error codes by entry UUID.
         */
        public Map<String, String> getEntryUpdateErrors() {
            // Returns the live map, not a copy.
            return mEntryErrors;
        }

        /**
         * Files to upload, or null when none.
         */
        public List<NeedUploadFile> getNeedUploadFiles() {
            return mNeedUploadFiles;
        }
    }

    /**
     * A local file the server asks for: the field it belongs to, its local storage path and the
     * cloud file id the upload must use.
     */
    public static class NeedUploadFile {
        @SerializedName("entry") public String mEntryUUID;
        /**
         * Same number as the "n" key of FieldValueModel3.
         */
        @SerializedName("n") public int mFieldNumber;
        @SerializedName("path") public String mPath;
        @SerializedName("uid") public long mUID;
    }

    public MementoPushCommand3(String sessionId, PushAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "push3";
    }

    @Override
    protected PushResult createResultInstance() {
        return new PushResult();
    }
}
