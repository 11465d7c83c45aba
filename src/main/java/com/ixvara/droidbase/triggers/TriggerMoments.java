/*
 * Lists the moments at which a trigger can run. Each constant carries a string resource code that
 * getTitle resolves to the display title, and getSafe turns the moment string stored on a Trigger
 * back into a constant.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * When a trigger runs relative to its event. Constant names are stored as strings in
 * Trigger.moment and looked up by valueOf, so renaming a constant orphans saved triggers.
 */
public enum TriggerMoments implements ITitledObject {
    OPEN_FORM("trigger_moment_open_form"),
    BEFORE_SAVE("trigger_moment_before_save"),
    AFTER_SAVE("trigger_moment_after_save"),
    BEFORE_DELETE("trigger_moment_before_delete"),
    AFTER_DELETE("trigger_moment_after_delete"),
    BEFORE_SHOW("trigger_moment_before_show"),
    AFTER_SHOW("trigger_moment_after_show"),
    LIBRARY_CONTEXT("trigger_moment_library_context"),
    VIEW_ENTRY_CONTEXT("trigger_moment_view_entry_context"),
    BULK_ACTIONS_CONTEXT("trigger_moment_bulk_actions_context"),
    LIST_ITEM_ENTRY_CONTEXT("trigger_moment_list_item_entry_context");

    /**
     * A resource key, not display text; getTitle looks it up on every call.
     */
    private String titleCode;

    TriggerMoments(String titleCode) {
        this.titleCode = titleCode;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }

    /**
     * Only an unknown name maps to null; a null moment makes valueOf throw NullPointerException,
     * as in TriggerEvents.getSafe.
     */
    public static TriggerMoments getSafe(Trigger trigger) {
        try {
            // valueOf matches the exact constant name, so "before_save" in lower case maps to
            // null.
            return TriggerMoments.valueOf(trigger.getMoment());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
