/*
 * A fixed cloud limit dialog with the lite title key and text, and with Upgrade shown.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

/**
 * Tells the user that a feature needs the full version, with an Upgrade button (APPLY).
 */
public class LiteLimitDialog extends CloudLimitDialog {

    public LiteLimitDialog() {
        // The title is passed as a key, which the parent resolves.
        super("limit.lite.title", CommonStrings.getString("limit.lite.text"));
    }
}
