/*
 * Collects link and unlink changes made to a link-to-entry field and later fires the linked
 * library's triggers for them. add and deleted record one pending item per entry. trigger then
 * runs each item for a given moment. AFTER_SAVE triggers run asynchronously; other moments run
 * synchronously, and a false result marks the whole run as canceled. The target library is
 * resolved once, from the field template, when the helper is constructed.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelationTriggersHelper {

    /**
     * Reset at the start of trigger and triggerOne; set only by a synchronous trigger returning
     * false, and never cleared again within the same run.
     */
    private boolean canceled = false;
    private FieldTemplate template;
    private LocalLibrary targetLibrary;
    /**
     * At most one pending change per entry; insertion order sets the order in which triggers fire.
     */
    private LinkedHashMap<Entry, RelationHistoryItem> relationHistoryItems = new LinkedHashMap<>();

    public RelationTriggersHelper(FieldTemplate template) {
        this.template = template;
        this.targetLibrary = getTargetLibrary(template);
    }

    /**
     * Records a link with no stored attributes; adding the same entry again replaces its previous
     * item.
     */
    public void add(Collection<? extends Entry> entries) {
        for (Entry entry: entries){
            relationHistoryItems.put(entry, new RelationHistoryItem(TriggerEvents.LINK_ENTRY, entry, null));
        }
    }

    /**
     * An entry still pending in this helper is simply removed, so add(A) followed by deleted(A)
     * fires nothing for A. Otherwise an unlink is recorded, and its attributes are captured now,
     * before the link is gone.
     */
    public void deleted(Collection<? extends Entry> entries, LinkToEntryFieldController.AttributeSource attributeSource) {
        for (Entry entry: entries){
            if (relationHistoryItems.containsKey(entry)){
                relationHistoryItems.remove(entry);
            }else {
                final RelationHistoryItem historyItem = new RelationHistoryItem(TriggerEvents.UNLINK_ENTRY, entry, attributeSource.call(entry));
                relationHistoryItems.put(entry, historyItem);
            }
        }
    }

    public void trigger(final Entry masterItem, final TriggerMoments moment, LinkToEntryFieldController.AttributeSource attributeSource) {
        canceled = false;

        // If the slave library is not in the database, no triggers fire.
        if (targetLibrary == null) return;

        for (Map.Entry<Entry, RelationHistoryItem> e : relationHistoryItems.entrySet()) {
            final RelationHistoryItem historyItem = e.getValue();

            // Items whose event has no trigger at this moment are skipped without building a
            // scope.
            if (TriggersManager.INSTANCE.isNotHaveTriggerFor(targetLibrary, historyItem.event, moment)) continue;

            final RelationTriggerScriptScope scriptScope = new RelationTriggerScriptScope(targetLibrary, masterItem, template);
            scriptScope.setEntry(historyItem.entry);

            // Attributes captured at unlink take priority, and the lambda ignores its argument.
            // Otherwise the caller's live source is used; if both are absent, no attribute source
            // is set.
            if (e.getValue().attributes != null) {
                scriptScope.setAttributesScriptSource(new RelationAttributesScriptSource((entry) -> e.getValue().attributes, null));
            }else if (attributeSource != null) {
                scriptScope.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, null));
            }

            trigger(moment, historyItem.event, scriptScope);
        }
    }

    private LocalLibrary getTargetLibrary(FieldTemplate template) {
        // May return null when the slave library UUID is not among the stored libraries.
        return Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(template));
    }

    private void trigger(TriggerMoments moment, TriggerEvents event, RelationTriggerScriptScope scriptScope) {
        // An asynchronous result is not awaited, so AFTER_SAVE triggers can never set canceled.
        if (moment == TriggerMoments.AFTER_SAVE) {
            TriggersManager.INSTANCE.eventAsync(event, moment, scriptScope);
        } else
        if (!TriggersManager.INSTANCE.event(event, moment, scriptScope)){
            canceled = true;
        }
    }

    /**
     * Fires one event for one slave entry. The scope gets the template passed in, while the
     * library is still the one resolved from the constructor's template.
     */
    public void triggerOne(Entry slaveItem, final Entry masterItem, FieldTemplate template, TriggerEvents event, final TriggerMoments moment){
        this.canceled = false;

        if (TriggersManager.INSTANCE.isNotHaveTriggerFor(targetLibrary, event, moment)) return;

        final RelationTriggerScriptScope scriptScope = new RelationTriggerScriptScope(targetLibrary, masterItem, template);
        scriptScope.setEntry(slaveItem);

        trigger(moment, event, scriptScope);
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * One pending change: whether it was a link or an unlink, the entry involved, and the
     * attributes captured at unlink time (null for links).
     */
    private static class RelationHistoryItem implements Serializable {
        public TriggerEvents event;
        public Entry entry;
        private List<EntryField> attributes;

        public RelationHistoryItem(TriggerEvents event, Entry entry, List<EntryField> attributes) {
            this.event = event;
            this.entry = entry;
            this.attributes = attributes;
        }
    }
}
