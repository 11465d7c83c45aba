/*
 * Holds a field template's dependency rules as a list of items. Each item names a master template
 * by index, a depend type code, and a list mapping slave keys to the master values that switch
 * them on. fromTemplate parses the template's depend JSON into items, and save writes them back.
 * When the master's values are known, each item's getActiveSlaveStates turns them into a set of
 * slave keys. groupSlaveStates then merges those per-item sets by union or intersection, depending
 * on the group type stored on the items.
 */
package com.ixvara.mementofx.depends;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FieldDependOptions {

    /**
     * Registry of depend types keyed by each type's code. Collectors.toMap throws
     * IllegalStateException if two types report the same code, and that would fail class
     * initialization.
     */
    public static Map<String, IFieldDependType> types = Arrays.asList(new VisibleFieldDependType(),
            new ChoiceContentDependType(),
            new RadioButtonsContentDependType(),
            new CheckBoxesContentDependType()).stream().collect(Collectors.toMap(IFieldDependType::getCode, type -> type));

    /**
     * Group-type values stored on each item. AND intersects the slave-state sets in
     * groupSlaveStates and OR unions them.
     */
    public static final int GROUP_BY_AND = 0;
    public static final int GROUP_BY_OR  = 1;

    /**
     * Starts as an empty list so fromTemplate can add to it. The one-argument constructor replaces
     * it with the caller's list, which is then shared, not copied.
     */
    private List<FieldDependOptionItem> options = new ArrayList<>();

    public FieldDependOptions(List<FieldDependOptionItem> options) {
        this.options = options;
    }

    public FieldDependOptions() {
    }

    public List<FieldDependOptionItem> getOptions() {
        return options;
    }

    public void setOptions(List<FieldDependOptionItem> options) {

    }

    /**
     * The group type lives on the items, not here, and the first item's value stands for the whole
     * list. An empty list reports AND.
     */
    public int getGroupType() {
        return options.size() > 0 ? options.get(0).getGroupType() : GROUP_BY_AND;
    }

    /**
     * Writes the type onto every item so getGroupType reads the same value whichever item is
     * first. With no items the call has no effect and AND is still reported.
     */
    public void setGroupType(int type) {
        options.forEach(o -> o.setGroupType(type)) ;
    }

    /**
     * Merges the per-item slave-state sets. Empty input gives an immutable empty set, and a single
     * set is returned as it is, not copied, so callers must not modify the result. Example: {a,b}
     * and {b,c} give {a,b,c} under OR and {b} under AND.
     */
    public Set<String> groupSlaveStates(List<Set<String>> states) {
        if (states.size() == 0) {
            return Collections.emptySet();
        }
        if (states.size() == 1) {
            return states.get(0);
        }

        Set<String> result = new HashSet<>();
        int groupType = getGroupType();
        if (groupType == GROUP_BY_OR) {
            states.forEach(s -> result.addAll(s));
        }
        else {
            // AND starts from a copy of the first set and narrows it by each later set, so the
            // input sets are left unchanged.
            result.addAll(states.get(0));
            for(int index = 1;index < states.size(); index++) {
                result.retainAll(states.get(index));
            }
        }
        return result;
    }

    /**
     * One slave key with the set of master values that activate it. The SerializedName keys fix
     * the JSON names read by fromTemplate and written by save.
     */
    public static class DependItemValue implements Serializable {
        @SerializedName(value = "key")
        private String key;


        @SerializedName(value = "values")
        private Set<String> values = new HashSet<>();

        public DependItemValue() {
        }

        public DependItemValue(String key) {
            this.key = key;
        }
    }

    /**
     * One dependency on a master template, serialized by Gson as an element of the depend JSON
     * array.
     */
    public static class FieldDependOptionItem implements Serializable {
        @SerializedName(value = "template_index")
        private int masterTemplateIndex;

        @SerializedName(value = "only_edit")
        private boolean onlyWhenEdit = true;

        @SerializedName(value = "group_type")
        private int groupType        = GROUP_BY_AND;

        @SerializedName(value = "type_class")
        private String typeCode;


        @SerializedName(value = "depends")
        private List<DependItemValue> depends = new ArrayList<>();

        public FieldDependOptionItem() {
        }

        public FieldDependOptionItem(int masterTemplateIndex, String typeCode, boolean onlyWhenEdit) {
            this.masterTemplateIndex = masterTemplateIndex;
            this.typeCode = typeCode;
            this.onlyWhenEdit  = onlyWhenEdit;
        }

        public int getMasterTemplateIndex() {
            return masterTemplateIndex;
        }

        public void setMasterTemplateIndex(int masterTemplateIndex) {
        }

        public String getTypeCode() {
            return typeCode;
        }

        public boolean isVisibleDependType() {
            return "com.ixvara.droidbase.depend.VisibleFieldDependType".equals(typeCode);
        }


        public void setTypeCode(Class<? extends IFieldDependType> typeCode) {

        }

        public List<DependItemValue> getDepends() {
            return depends;
        }


        /**
         * Returns the stored set itself, so a caller's changes alter the item. An unknown slave
         * key gives an immutable empty set.
         */
        public Set<String> getMasterValuesBySlave(String slaveKey) {
            DependItemValue depend = findDependItemValue(slaveKey);
            return depend != null ? depend.values : Collections.<String>emptySet();
        }

        /**
         * Linear scan returning the first entry whose key equals slaveKey, or null. set relies on
         * that null to know it must create an entry.
         */
        private DependItemValue findDependItemValue(String slaveKey) {
            return depends.stream().filter(d -> d.key.equals(slaveKey)).findFirst().orElse(null);
        }


        /**
         * Adds masterKey to, or removes it from, the set for slaveKey. Enabling creates the entry
         * on first use. Disabling leaves an emptied entry in the list and does nothing for an
         * unknown key. Calling set("x","m",true) twice stores "m" once because values is a set.
         */
        public void set(String slaveKey, String masterKey, boolean enable) {
            DependItemValue depend = findDependItemValue(slaveKey);
            if (enable) {
                if (depend == null) {
                    depend = new DependItemValue(slaveKey);
                    depends.add(depend);
                }
                depend.values.add(masterKey);
            }
            else {
                if (depend != null) {
                    depend.values.remove(masterKey);
                }
            }
        }

        public boolean isOnlyWhenEdit() {
            return onlyWhenEdit;
        }

        public void setOnlyWhenEdit(boolean onlyWhenEdit) {
            this.onlyWhenEdit = onlyWhenEdit;
        }

        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        /**
         * A slave key is active when its master-value set shares at least one element with
         * masterValues. Example: x→{1,2} and y→{3} with masterValues {2} give {x}.
         */
        public Set<String> getActiveSlaveStates(Set<String> masterValues) {
            return depends.stream()
                    .filter(d -> intersection(d.values, masterValues))
                    .map(d -> d.key)
                    .collect(Collectors.toSet());
        }

        public <T> boolean intersection(Set<T> s1, Set<T> s2) {
            // Copies s1 before retainAll so neither argument set is modified.
            Set<T> intersection = new HashSet<>(s1);
            intersection.retainAll(s2);
            return intersection.size() > 0;
        }
    }

    /**
     * Items are added only when the template reports a depend; otherwise the result holds an empty
     * list.
     */
    public static FieldDependOptions fromTemplate(FieldTemplate template) {
        FieldDependOptions depends = new FieldDependOptions();
        if (template.isHaveDepend()) {
            depends.options.addAll(Arrays.asList(ModelUtils.gson.fromJson(template.getDependJson(), FieldDependOptionItem[].class)));
        }
        return depends;
    }

    public void save(FieldTemplate template) {
        // An empty list is stored as null rather than as an empty JSON array.
        template.setDependJson(options.size() > 0 ? ModelUtils.gson.toJson(options) : null);
    }

    public boolean hasDependFromMaster(int masterIndex) {
        // True as soon as any item's master index equals masterIndex.
        return options.stream().filter(o -> o.masterTemplateIndex == masterIndex).findFirst().isPresent();
    }
}
