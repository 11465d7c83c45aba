/*
 * A named, ordered set of prefill values for entry fields, stored as a JSON map from field
 * template UUID to FieldContent. createContentJson builds that JSON from an entry's non-empty
 * fields. getContentMap parses it back, and fill writes each value into the matching field of an
 * entry. Instances sort by their order number.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PrefillEntry implements Serializable,Comparable<PrefillEntry> {
    private String uuid;
    private String name;
    private int order;
    private String content; // JSON map<fieldUUID, FieldContent>

    @Override
    public int compareTo(@NotNull PrefillEntry o) {
        // Ascending by order. Example: order 2 against order 5 gives -3, so the first sorts before
        // the second.
        return order - o.order;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static String createContentJson(Collection<EntryField> fields) {
        Map<String, FieldContent> contentMap = new HashMap<>();
        // Empty fields are left out. If two fields share a template UUID, the later one overwrites
        // the earlier one.
        fields.stream().filter(f -> !f.isEmptyValue()).forEach(f -> {
            FieldContent content = contentMap.put(f.getTemplate().getUuid(), f.getContent());
        });
        return ModelUtils.gson.toJson(contentMap);
    }

    public Map<String, FieldContent> getContentMap() {
        // Null or empty content yields an immutable empty map instead of a parse.
        if (StringUtils.isEmpty(content)) {
            return Collections.emptyMap();
        }

        // The anonymous subclass captures the full generic type, so Gson builds FieldContent
        // values instead of generic maps.
        Type type = new TypeToken<Map<String, FieldContent>>(){}.getType();
        return ModelUtils.gson.fromJson(content, type);
    }

    public void fill(Entry entry) {
        Map<String, FieldContent> contentMap = getContentMap();
        // Keys with no matching field in the entry are ignored; matched fields get their content
        // replaced.
        contentMap.forEach((key, value) -> {
            EntryField defaultField = entry.getField(key);
            if (defaultField != null) {
                defaultField.replaceContent(value);
            }
        });
    }
}
