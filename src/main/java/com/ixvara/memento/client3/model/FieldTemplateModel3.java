/*
 * Field template record mapped by Gson.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Stored and transferred form of a field template: its UUID, the deleted mark and the template
 * itself as JSON. A null mDeleted counts as not deleted.
 */
public class FieldTemplateModel3 implements Serializable {
    @SerializedName("uuid") public String mTemplateUUID;
    /**
     * Boxed, so a missing key gives null rather than false. Test with Boolean.TRUE.equals.
     */
    @SerializedName("deleted") public Boolean mDeleted;
    @SerializedName("json") public String mJson;
}
