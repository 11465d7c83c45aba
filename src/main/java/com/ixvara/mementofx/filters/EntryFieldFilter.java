/*
 * Builds a filter for fields that link to entries in another library. createFilterOption shows a
 * list of linked-library entries, preloaded from the rule's saved ids, plus a button that adds
 * more entries. saveRule finds that list by its "list" id and copies the entry UUIDs into a new
 * rule, so it must be given the node that createFilterOption returned. The rule's test passes a
 * field when any entry the field references is among the saved ids.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public class EntryFieldFilter implements IFieldFilter<EntryFieldFilter.EntryFieldFilterRule> {


    @Override
    public Node createFilterOption(EntryFieldFilterRule filter, FieldTemplate template) {
        // The linked library is looked up through the library UUID stored on the template. It must
        // exist, because its UUID is used for the list, the entry lookups and the selection
        // dialog.
        LocalLibrary slaveLibrary = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(template));
        ListView<Entry> list = new EntriesListViewBuilder(slaveLibrary.getUuid(), 3, null).defaultContextMenu(false, true).build(new ArrayList<>());
        list.setId("list");

        // Saved ids that no longer resolve to an entry are dropped by the nonNull filter. Deleted
        // entries therefore disappear from the list and from the next saved rule.
        list.getItems().setAll(filter.uuids.stream().map((it) -> ModelUtils.getEntry(slaveLibrary.getUuid(), it)).filter(Objects::nonNull).collect(Collectors.toList()));
        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setOnAction((event) -> {
            // A null result leaves the list unchanged. Chosen entries are appended without a
            // duplicate check, but duplicates collapse when saveRule puts them into the set.
            List<Entry> entries = MementoApp.app.openSelectEntry(slaveLibrary.getUuid(), event);
            if (entries != null) {
                list.getItems().addAll(entries);
            }
        });

        VBox box = new VBox(5, list, selectButton);
        return box;
    }

    @Override
    public EntryFieldFilterRule saveRule(Node node) {
        ListView<Entry> list = (ListView<Entry>) node.lookup("#list");
        EntryFieldFilterRule rule = new EntryFieldFilterRule();
        // uuids is a LinkedHashSet, so list order is kept and a repeated entry is stored once.
        rule.uuids.addAll(list.getItems().stream().map(Entry::getUUID).collect(Collectors.toList()));
        return rule;
    }

    @Override
    public EntryFieldFilterRule createDefaultRules() {
        return new EntryFieldFilterRule();
    }

    public static class EntryFieldFilterRule implements IFilterRules {

        /**
         * Serialized under the JSON key "ids".
         */
        @SerializedName("ids")
        protected Set<String> uuids = new LinkedHashSet<>();

        @Override
        public boolean test(EntryField field) {
            // A field with no references never matches. For example, refs [a, b] with saved ids
            // {b} gives true, and an empty id set never matches any field.
            if (field.getContent().getRefs() == null) {
                return false;
            }
            for (String uuid : field.getContent().getRefs()) {
                if (uuids.contains(uuid)) {
                    return true;
                }
            }
            return false;
        }
    }


}
