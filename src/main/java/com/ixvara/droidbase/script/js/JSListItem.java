/*
 * Wraps one checklist item for Rhino scripts. A caller creates it empty and fills the text and
 * mark through init, then scripts read them back through the two JSFunction methods.
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * One checklist item as scripts see it: value() is the text, checked() the mark.
 */
public class JSListItem extends ScriptableObject {
    private String text;
    private boolean checked;

    public JSListItem() {
    }

    public void init(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    @Override
    public String getClassName() {
        return "JSListItem";
    }

    @JSFunction
    public String value() {
        return text;
    }

    @JSFunction
    public boolean checked() {
        return checked;
    }
}
