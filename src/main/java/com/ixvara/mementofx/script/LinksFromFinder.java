/*
 * Finds the entries in another library whose link-to-entry field points at the current entry, and
 * hands them to scripts as a list of script entry objects. linksFrom resolves the library and
 * field by case-insensitive title, checks trigger permissions, loads the linking entries
 * synchronously and wraps each through the supplied creator. If the link field has relation
 * attributes, each wrapper gets a RelationAttributesScriptSource. That source reads this entry's
 * attribute values from the master entry's link field, and for JSEntry wrappers it writes them
 * back through saveAttribute.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Callback;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class LinksFromFinder {
    private Entry entry;
    private Scriptable parentScope;
    private Function<Entry, JSEntryBase> entryObjectCreator;

    public LinksFromFinder(Entry entry, Scriptable parentScope, Function<Entry, JSEntryBase> entryObjectCreator) {
        this.entry = entry;
        this.parentScope = parentScope;
        this.entryObjectCreator = entryObjectCreator;
    }

    /**
     * Access is granted when the permissions cover all libraries, when the master library is the
     * entry's own, or when it is listed explicitly. Otherwise a JavaScript PermissionError is
     * thrown into the running script.
     */
    private void checkPermission(LocalLibrary masterLibrary) {
        TriggersPermissions permission = TriggersManager.INSTANCE.getPermissions(entry.getLibUUID());
        if (!permission.isLibraries() && !entry.getLibUUID().equals(masterLibrary.getUuid())
                && !permission.getLibrariesIds().contains(masterLibrary.getUuid()))
            throw ScriptRuntime.constructError("PermissionError", "Can't access to "+masterLibrary.getTitle());
    }

    /**
     * Returns a ScriptableList on success, or a String describing the problem, so scripts must
     * check which one they received.
     */
    public Object linksFrom(String libName, String fieldName) {
        // When several libraries share a title regardless of case, the first one in the map's
        // iteration order is used.
        LocalLibrary masterLibrary = Database.DB.libraries().values().stream()
                .filter(l -> l.getTitle().equalsIgnoreCase(libName))
                .findFirst().orElse(null);

        if (masterLibrary == null) return libName+" not found";

        FieldTemplate masterField = ModelUtils.getFields(masterLibrary.getUuid()).stream()
                .filter(t -> t.getTitle().equalsIgnoreCase(fieldName))
                .findFirst().orElse(null);

        if (masterField == null) return fieldName+" not found in "+libName;

        if (!(masterField.getController() instanceof LinkToEntryFieldController))
            return fieldName+" must be Link to Entry field";

        // Permission is checked only after the library and field resolve, so a script sees "not
        // found" messages before any PermissionError.
        checkPermission(masterLibrary);

        LinkToEntryFieldController masterFieldController = (LinkToEntryFieldController) masterField.getController();
        List<FieldTemplate> attrTemplates = masterFieldController.getAttributeTemplates(masterField);

        List<Object> jsEntries;

        try {
            // loadSync blocks until the entries from the master library whose link field refers to
            // this entry's UUID are loaded.
            List<Entry> entries = new LoadRelatedEntriesService(masterLibrary.getUuid(), masterField, entry.getUUID(), new SortOptions(), null).loadSync();
            jsEntries = entries.stream().map(e -> {
                JSEntryBase jsEntry = entryObjectCreator.apply(e);

                if (attrTemplates.size() > 0) {
                    EntryField masterFieldInstance = e.getField(masterField.getUuid());

                    // JSEntry wrappers get default empty content for attributes that hold no
                    // stored value, so those attributes can be assigned. Other wrappers see only
                    // the stored values.
                    Callback<Entry,List<EntryField>> attrSource = createAttributesSource(masterFieldController, attrTemplates, masterFieldInstance, jsEntry instanceof JSEntry);

                    jsEntry.setAttributesScriptSource(new RelationAttributesScriptSource(attrSource,
                            jsEntry instanceof JSEntry ? (field, source)-> {
                                saveAttribute(masterFieldInstance, field);
                                ((JSEntry) jsEntry).saveIfPersist();
                            } : null));
                }

                return jsEntry;
            }).collect(Collectors.toList());
        } catch (Exception e) {
            return e.getMessage();
        }
        return new ScriptableList(parentScope, jsEntries);
    }

    @NotNull
    private Callback<Entry, List<EntryField>> createAttributesSource(LinkToEntryFieldController masterFieldController, List<FieldTemplate> attrTemplates, EntryField masterFieldInstance, boolean createDefaultContent) {
        // The attributes and the index are captured once, when the source is created. Later calls
        // of the callback reuse that snapshot and ignore their argument.
        LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) masterFieldController.getAttributes(masterFieldInstance.getContent());
        // Attribute values are stored by this entry's position in the master field's link list.
        // For example, links [A, B, this] give index 2, and -1 if this entry is absent.
        int index = masterFieldController.getSlaveEntryUUIDs(masterFieldInstance).indexOf(entry.getUUID());

        return sourceEntry -> attrTemplates.stream()
                .map(t -> createAttributeField(createDefaultContent, attributes, index, t))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    private EntryField createAttributeField(boolean createDefaultContent, @Nullable LinkToEntryFieldController.RelationAttributes attributes, int index, FieldTemplate t) {
        FieldContent attrContent = null;
        if (attributes != null) {
            attrContent = attributes.getAttributeContent(index, t, createDefaultContent ? t.getController().createDefaultEmptyContent(t) : null);
        } else if (createDefaultContent) {
            attrContent = t.getController().createDefaultEmptyContent(t);
        }

        return attrContent != null ? new EntryField(t, attrContent) : null;
    }

    /**
     * Re-reads the master field's current attributes, starting an empty set if there are none, and
     * stores the content under this entry's index and the attribute template UUID. Persisting the
     * master entry is left to the caller, as the saver in linksFrom does with saveIfPersist.
     */
    public void saveAttribute(EntryField masterField, EntryField attrField) {
        LinkToEntryFieldController.RelationAttributes attributes =
                (LinkToEntryFieldController.RelationAttributes) masterField.getController()
                .getAttributes(masterField.getContent());
        if (attributes == null) {
            attributes = new LinkToEntryFieldController.RelationAttributes();
        }
        int index = ((LinkToEntryFieldController) masterField.getController())
                .getSlaveEntryUUIDs(masterField).indexOf(entry.getUUID());
        attributes.put(index, attrField.getTemplate().getUuid(), attrField.getContent());
        masterField.setAttributes(attributes);
    }

    public interface IAttributeSourceSetter {
        void setAttributesSource(Object scope, Callback<Entry,List<EntryField>> source, EntryField masterField);
    }
}
