/*
 * Keeps the grouping fields of a library as an ordered UUID list, plus a map from each UUID to its
 * option. addField writes to both collections, and getFieldsGroupOptions reads the option by the
 * field's UUID.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * How a library's entries list is grouped: the UUIDs of the grouping fields in grouping order,
 * each with the option its field type's group builder understands (may be null).
 */
public class GroupOptions implements Serializable {
    private ArrayList<String> mFields = new ArrayList<>();
    private HashMap<String, String> mFieldsOptions = new HashMap<>();

    public GroupOptions() {
    }

    public List<String> getFields() {
        return mFields;
    }

    public boolean isExists(FieldTemplate field) {
        return mFields.contains(field.getUuid());
    }

    public String getFieldsGroupOptions(FieldTemplate field) {
        return mFieldsOptions.get(field.getUuid());
    }

    public void addField(FieldTemplate field, String option) {
        // Adding the same field twice lists its UUID twice, and the map keeps only the latest
        // option.
        mFields.add(field.getUuid());
        mFieldsOptions.put(field.getUuid(), option);
    }
}
