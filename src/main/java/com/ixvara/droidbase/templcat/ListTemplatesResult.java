/*
 * Parses one page of the catalog response. After the base class checks for an error, the templates
 * array is turned back into text and bound by Gson into TemplatesListItem objects, whose annotated
 * fields mirror the JSON keys.
 */
package com.ixvara.droidbase.templcat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.MementoResultBase3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the template catalog: {"templates": [item, ...]}.
 */
public class ListTemplatesResult extends MementoResultBase3 {
    /**
     * Stays empty until setBody succeeds, so an error response yields an empty list rather than
     * null.
     */
    private List<TemplatesListItem> mTemplates = new ArrayList<>();

    @Override
    public void setBody(JSONObject body) throws JSONException {
        super.setBody(body);
        if (isHaveError()) {
            return;
        }
        // The JSONArray is turned back into a string because Gson reads JSON text, not org.json
        // objects. Arrays.asList gives a fixed-size list: set works, but add and remove throw
        // UnsupportedOperationException.
        mTemplates = Arrays.asList(new Gson().fromJson(body.getJSONArray("templates").toString(), TemplatesListItem[].class));
    }

    public List<TemplatesListItem> getTemplates() {
        return mTemplates;
    }

    /**
     * One catalog template without its body. The create time is epoch milliseconds; used counts
     * downloads.
     */
    public static class TemplatesListItem {
        @SerializedName("id") private long mId;
        @SerializedName("title") private String mTitle;
        @SerializedName("desc") private String mDescription;
        @SerializedName("icon") private String mIcon;
        /**
         * A boxed Long, so a missing or null create_time stays null, while the other numbers
         * default to 0.
         */
        @SerializedName("create_time") private Long mCreateTime;
        @SerializedName("used") private long mUsed;
        /**
         * setFeatured changes only this local item.
         */
        @SerializedName("featured") private boolean mFeatured;

        public long getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getIcon() {
            return mIcon;
        }

        public Long getCreateTime() {
            return mCreateTime;
        }

        public long getUsed() {
            return mUsed;
        }

        public boolean isFeatured() {
            return mFeatured;
        }

        public void setFeatured(boolean featured) {
            mFeatured = featured;
        }
    }
}
