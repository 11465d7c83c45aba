/*
 * Lists the kinds of event a trigger can react to. Each is tied to a title code for display and to
 * the moments at which a trigger for that event may run. getTitle resolves the code through
 * CommonStrings, getMoments exposes the allowed moments, and getSafe maps a Trigger's stored event
 * string back to a constant.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

public enum TriggerEvents implements ITitledObject {
    CREATE_ENTRY("trigger_event_create_entry", TriggerMoments.OPEN_FORM, TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    MODIFY_ENTRY("trigger_event_modify_entry", TriggerMoments.OPEN_FORM, TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    DELETE_ENTRY("trigger_event_delete_entry", TriggerMoments.BEFORE_DELETE, TriggerMoments.AFTER_DELETE),
    OPEN_ENTRY_CARD("trigger_event_open_entry", TriggerMoments.BEFORE_SHOW, TriggerMoments.AFTER_SHOW),
    ADD_FAVORITES("trigger_event_add_favorites", TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    REMOVE_FAVORITES("trigger_event_remove_favorites",TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    ACTION("trigger_event_action", TriggerMoments.LIBRARY_CONTEXT, TriggerMoments.VIEW_ENTRY_CONTEXT,
            TriggerMoments.BULK_ACTIONS_CONTEXT, TriggerMoments.LIST_ITEM_ENTRY_CONTEXT),
    /**
     * Declared with no moments, so getMoments returns an empty list for this event.
     */
    DATA_SOURCE("trigger_data_source"),
    OPEN_LIBRARY("trigger_event_open_library",TriggerMoments.BEFORE_SHOW, TriggerMoments.AFTER_SHOW),
    LINK_ENTRY("trigger_event_link_entry", TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    UNLINK_ENTRY("trigger_event_unlink_entry",TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    MODIFY_FIELD("trigger_event_modify_field",TriggerMoments.BEFORE_SAVE, TriggerMoments.AFTER_SAVE),
    COMMON("trigger_common",TriggerMoments.LIBRARY_CONTEXT);

    private String titleCode;
    private List<TriggerMoments> moments;

    TriggerEvents(String titleCode, TriggerMoments... moments) {
        this.titleCode = titleCode;
        // Arrays.asList gives a fixed-size list, so callers of getMoments cannot add or remove
        // moments.
        this.moments = Arrays.asList(moments);
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }

    public List<TriggerMoments> getMoments(){
        return moments;
    }

    /**
     * Matching is exact and case-sensitive on the constant name. Any other string, such as
     * "action" for ACTION, returns null instead of throwing.
     */
    public static TriggerEvents getSafe(Trigger trigger) {
        try{
            return TriggerEvents.valueOf(trigger.getEvent());
        }catch (IllegalArgumentException ex){
            return null;
        }
    }
}
