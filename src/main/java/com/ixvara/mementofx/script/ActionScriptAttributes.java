/*
 * Turns an action's argument field templates into the JSON kept on its trigger and back again. get
 * reads the attributes from a trigger, or gives empty ones. The argument setters and getters
 * convert between templates and their JSON strings. save writes the whole object back to the
 * trigger.
 */
package com.ixvara.mementofx.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Extra settings of an action kept in Trigger.attrJson: the argument fields asked for before the
 * action runs, each stored as its template JSON. Serialized with Gson, so field names are the
 * stored JSON keys.
 */
public class ActionScriptAttributes {
    /**
     * Starts empty, so attributes with no stored arguments give an empty template list.
     */
    private List<String> args = new ArrayList<>();

    /**
     * A trigger without attributes gives no arguments. The templates carry no library; the caller
     * sets it.
     */
    public static ActionScriptAttributes get(Trigger trigger) {
        // An empty attribute string means the trigger has no attributes, so it gets a fresh empty
        // object instead of a parse attempt.
        return CommonUtils.isEmpty(trigger.getAttrJson()) ? new ActionScriptAttributes()
                : new Gson().fromJson(trigger.getAttrJson(), ActionScriptAttributes.class);
    }

    public List<FieldTemplate> getArgumentsTemplates() {
        // Each stored string is parsed with ModelUtils.gson, not with the Gson that read the outer
        // object.
        return args.stream()
                .map(json -> FieldTemplate.create(ModelUtils.gson, json))
                .collect(Collectors.toList());
    }

    /**
     * Kept in list order.
     */
    public ActionScriptAttributes setArgumentsTemplates(List<FieldTemplate> templates) {
        args = templates.stream()
                .map(FieldTemplate::toJson)
                .collect(Collectors.toList());
        // Returns this so a call can chain into save. Nothing reaches the trigger until save is
        // called.
        return this;
    }

    public void save(Trigger trigger) {
        // Replaces the trigger's whole attribute JSON with this object.
        trigger.setAttrJson(new Gson().toJson(this));
    }
}
