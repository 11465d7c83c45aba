/*
 * Reuses the parent's handling of the edit pane, where non-checkbox children are treated as
 * toggles, as radio buttons are; only the code and title differ.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.resources.CommonStrings;

/**
 * Shows only the radio buttons of a dependent radio field that the master values switch on. The
 * states are the codes of the dependent field's items.
 */
public class RadioButtonsContentDependType extends CheckBoxesContentDependType {

    @Override
    public String getCode() {
        // A separate code from the parent's, so dependencies saved with this type map back to it.
        return "com.ixvara.droidbase.depend.RadioButtonsContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.radio_content");
    }
}
