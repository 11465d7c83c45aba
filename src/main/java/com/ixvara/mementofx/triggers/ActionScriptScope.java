/*
 * Action script scope: keeps a copy of the entries the action was started on, and exposes them to
 * scripts as a list built on each call.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Scope of an action script. In addition to the trigger functions, selectedEntries() gives the
 * entries the action was started on, as changeable entries.
 */
public class ActionScriptScope extends TriggerScriptScope {
    /**
     * Empty until setSelectedEntries is called, so selectedEntries() then returns an empty list.
     */
    private List<Entry> selectedEntries = new ArrayList<>();

    public ActionScriptScope(LocalLibrary library) {
        super(library);
    }

    @Override
    protected void defineFunctions() {
        super.defineFunctions();
        // Each call builds new script entries with persist true, so changes that scripts make to
        // them are stored at once, and two calls give different objects.
        defineFunction("selectedEntries", 0, a -> new ScriptableList(this, selectedEntries.stream()
                .map(e -> createJSEntry(e, true))
                .collect(Collectors.toList())));
    }

    /**
     * The entries are copied, so a selection that changes later does not affect the run.
     */
    public ActionScriptScope setSelectedEntries(Collection<Entry> entries) {
        this.selectedEntries = new ArrayList<>(entries);
        // Returns this so the call can be chained with the inherited setters.
        return this;
    }
}
