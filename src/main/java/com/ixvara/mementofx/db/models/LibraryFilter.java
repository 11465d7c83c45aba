/*
 * Holds a filter tree and tests entries against it recursively, through FilterGroup.test down to
 * EntryPredicate for each rule. getUsedFieldUUIDs walks the same tree. Script actions hold the
 * filter as JSON: toScriptFilterJSON writes it, and scriptFilter reads it back. Because rules are
 * written without their class, reading asks each field's filter for a default rules object and
 * uses that object's class. Rules of unknown fields are dropped on read.
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.filters.ILibraryFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A saved filter of a library's entries: a tree of "and"/"or" groups whose leaves are rules on one
 * field each. Stored in the database (Java-serializable parts only) and sorted by name.
 */
public class LibraryFilter implements ILibraryFilter, Serializable, Comparable<LibraryFilter> {
    private String mUuid;
    private String mName;
    private boolean mUseAsTab;
    /**
     * The root of the condition tree; an empty "and" root lets every entry through.
     */
    private FilterGroup mRootGroup;

    public LibraryFilter(String uuid, String name, FilterGroup rootGroup) {
        mUuid = uuid;
        mName = name;
        mRootGroup = rootGroup;
    }

    /**
     * A new filter without a name and without conditions.
     */
    public static LibraryFilter create() {
        // Starts with an empty "and" group, so the new filter matches every entry.
        return new LibraryFilter(MyUUIDGenerator.generate(), "", new FilterGroup(FilterGroup.GROUP_BY_AND));
    }

    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        return mName;
    }

    public boolean isUseAsTab() {
        return mUseAsTab;
    }

    public void setUseAsTab(boolean useAsTab) {
        mUseAsTab = useAsTab;
    }

    public FilterGroup getRootGroup() {
        return mRootGroup;
    }

    /**
     * UUIDs of the fields the filter's rules are about.
     */
    public Set<String> getUsedFieldUUIDs() {
        Set<String> result = new HashSet<>();
        collectFieldUUIDs(mRootGroup, result);
        return result;
    }

    private static void collectFieldUUIDs(FilterGroup group, Set<String> result) {
        // Walks nested groups depth-first; a field used by several rules appears once, because the
        // result is a set.
        for (Object child : group.getChilds()) {
            if (child instanceof FilterGroup) {
                collectFieldUUIDs((FilterGroup) child, result);
            } else {
                // Any child that is not a group is cast to FilterItem, so an object of another
                // type throws ClassCastException.
                result.add(((FilterItem) child).getTemplateUUID());
            }
        }
    }

    @Override
    public boolean test(Entry entry) {
        return mRootGroup.test(entry);
    }

    @Override
    public int compareTo(@NotNull LibraryFilter o) {
        // Sorts names case-insensitively, with null names first.
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(mName, o.mName);
    }

    /**
     * The filter as the JSON kept in a script action: uuid, name and the group tree, where each
     * rule is written as its own JSON under the UUID of its field.
     */
    public String toScriptFilterJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", mUuid);
        json.addProperty("name", mName);
        json.add("group", groupToJson(mRootGroup));
        return ModelUtils.gson.toJson(json);
    }

    private static JsonObject groupToJson(FilterGroup group) {
        JsonArray items = new JsonArray();
        for (Object child : group.getChilds()) {
            JsonObject item = new JsonObject();
            if (child instanceof FilterGroup) {
                item.add("group", groupToJson((FilterGroup) child));
            } else {
                FilterItem filterItem = (FilterItem) child;
                item.addProperty("field", filterItem.getTemplateUUID());
                // Gson writes the rules by their runtime class and stores no type name, so reading
                // needs the rules class from elsewhere.
                item.add("rules", ModelUtils.gson.toJsonTree(filterItem.getRules()));
            }
            items.add(item);
        }
        JsonObject json = new JsonObject();
        // The group type is written as its int constant, 0 for "and" and 1 for "or".
        json.addProperty("type", group.getGroupType());
        json.add("items", items);
        return json;
    }

    /**
     * The filter of a script action, or null when the action has none. Each rule is read as the
     * rules class of its field's filter; rules of fields that are gone or cannot be filtered are
     * left out.
     */
    public static LibraryFilter scriptFilter(Trigger trigger, Map<String, FieldTemplate> fields) {
        if (StringUtils.isEmpty(trigger.getFilter())) {
            return null;
        }
        // Expects the shape written by toScriptFilterJSON; a missing uuid, name or group key
        // throws.
        JsonObject json = JsonParser.parseString(trigger.getFilter()).getAsJsonObject();
        return new LibraryFilter(json.get("uuid").getAsString(), json.get("name").getAsString(),
                groupFromJson(json.getAsJsonObject("group"), fields));
    }

    private static FilterGroup groupFromJson(JsonObject json, Map<String, FieldTemplate> fields) {
        FilterGroup group = new FilterGroup(json.get("type").getAsInt());
        for (JsonElement element : json.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (item.has("group")) {
                group.getChilds().add(groupFromJson(item.getAsJsonObject("group"), fields));
            } else {
                String templateUUID = item.get("field").getAsString();
                FieldTemplate template = fields.get(templateUUID);
                // A template missing from the map, or one without a controller or filter, gives
                // null, and that rule is skipped.
                IFieldFilter<?> fieldFilter = template != null && template.getController() != null
                        ? template.getController().getFilter() : null;
                if (fieldFilter != null) {
                    // A default rules object supplies the concrete class that Gson reads the
                    // stored rules into.
                    Class<? extends IFilterRules> rulesClass = fieldFilter.createDefaultRules().getClass();
                    group.getChilds().add(new FilterItem(templateUUID, ModelUtils.gson.fromJson(item.get("rules"), rulesClass)));
                }
            }
        }
        return group;
    }

    /**
     * A group of conditions: all must hold ("and") or at least one ("or"). Children are
     * FilterItem and FilterGroup objects.
     */
    public static class FilterGroup implements Serializable, Predicate<Entry> {
        public static final int GROUP_BY_AND = 0;
        public static final int GROUP_BY_OR = 1;

        private int mGroupType;
        private ArrayList<Object> mChilds = new ArrayList<>();

        public FilterGroup(int groupType) {
            mGroupType = groupType;
        }

        public int getGroupType() {
            return mGroupType;
        }

        public List<Object> getChilds() {
            return mChilds;
        }

        @Override
        public boolean test(Entry entry) {
            // Nested groups recurse; each rule is wrapped in a new EntryPredicate on every test.
            Predicate<Object> childTest = c -> c instanceof FilterGroup ?
                    ((FilterGroup) c).test(entry) : new EntryPredicate((FilterItem) c).test(entry);
            // An empty group matches every entry under "and" (allMatch of nothing is true) and no
            // entry under "or" (anyMatch of nothing is false). Any type other than 0 is treated as
            // "or".
            return mGroupType == GROUP_BY_AND ? mChilds.stream().allMatch(childTest) : mChilds.stream().anyMatch(childTest);
        }
    }

    /**
     * A rule on the value of one field.
     */
    public static class FilterItem implements Serializable {
        private String mTemplateUUID;
        private IFilterRules mRules;

        public FilterItem(String templateUUID, IFilterRules rules) {
            mTemplateUUID = templateUUID;
            mRules = rules;
        }

        public String getTemplateUUID() {
            return mTemplateUUID;
        }

        public IFilterRules getRules() {
            return mRules;
        }
    }

    /**
     * Whether an entry's value of the item's field meets the item's rule. An entry without that
     * field (the field was deleted) is not held back by the rule.
     */
    public static class EntryPredicate implements Predicate<Entry> {
        private final FilterItem mItem;

        public EntryPredicate(FilterItem item) {
            mItem = item;
        }

        @Override
        public boolean test(Entry entry) {
            EntryField field = entry.getField(mItem.getTemplateUUID());
            // A missing field passes, so a rule on a deleted field never hides an entry.
            return field == null || mItem.getRules().test(field);
        }
    }
}
