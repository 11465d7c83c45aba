/*
 * Holds one aggregation setting as read from and written to JSON with Gson, using the short keys
 * given in the annotations. The result format is kept as a nested JSON string and parsed into a
 * ResultFormat on each getResultFormat call, so changing the returned object has no effect until
 * it is passed back through setResultFormat.
 */
package com.ixvara.mementofx.aggr;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.ModelUtils;

import org.apache.commons.lang3.StringUtils;

public class AggrItem {

    @SerializedName("id")
    private int id;

    /**
     * Defaults to empty, so when the key is absent no title is prepended to the result.
     */
    @SerializedName("title")
    private String displayableTitle = "";

    @SerializedName("function")
    private String functionCode;

    /**
     * The line and align values set the display order through FieldAggrItem.compareTo.
     */
    @SerializedName("line")
    private int lineNumber;

    @SerializedName("align")
    private int align;

    @SerializedName("rformat")
    private String resultFormatJson;

    /**
     * Defaults to true whenever the JSON omits the key.
     */
    @SerializedName("always_show")
    private boolean alwaysShow = true;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayableTitle() {
        return displayableTitle;
    }

    public void setDisplayableTitle(String displayableTitle) {
        this.displayableTitle = displayableTitle;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public boolean isAlwaysShow() {
        return alwaysShow;
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public ResultFormat getResultFormat() {
        // An empty or null string gives null, which makes the function fall back to the field's
        // own value format.
        return StringUtils.isEmpty(resultFormatJson) ? null : ModelUtils.gson.fromJson(resultFormatJson, ResultFormat.class);
    }

    public void setResultFormat(ResultFormat resultFormat) {
        // Passing null clears the stored format.
        this.resultFormatJson = resultFormat != null ? ModelUtils.gson.toJson(resultFormat) : null;
    }

    /**
     * The type and scale values are handed to CalcOptions to build the number format and adjust
     * the value.
     */
    public static class ResultFormat {

        public ResultFormat() {}
        public ResultFormat(int type, int scale) {
            this.type = type;
            this.scale = scale;
        }

        @SerializedName("rt")
        private int type;

        @SerializedName("rs")
        private int scale;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }
    }
}
