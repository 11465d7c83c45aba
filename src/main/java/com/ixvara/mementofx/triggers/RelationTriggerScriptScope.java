/*
 * Scope for link and unlink triggers. It keeps the master entry and link field given at
 * construction and adds masterEntry(), which builds a script object for the master through the
 * base createJSEntry. It overrides createJSEntry so every other entry built through this scope,
 * including the one entry() returns, carries the relation attributes source when one is set.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.triggers.objects.JSEntry;

/**
 * Scope of a link or unlink trigger, run in the library of the linked entry. entry() is the linked
 * entry, with attr(name) and setAttr(name, value) for the relation attributes when the link has
 * them; masterEntry() is the entry whose link field changed. Scripts don't store the master: its
 * editor or the caller does.
 */
public class RelationTriggerScriptScope extends TriggerScriptScope {
    private final Entry masterEntry;
    /**
     * The master entry's link field whose links changed.
     */
    private final FieldTemplate linkField;
    private RelationAttributesScriptSource attributesScriptSource;

    public RelationTriggerScriptScope(LocalLibrary library, Entry masterEntry, FieldTemplate linkField) {
        super(library);
        this.masterEntry = masterEntry;
        this.linkField = linkField;
    }

    @Override
    protected void defineFunctions() {
        super.defineFunctions();
        // Calls the base createJSEntry directly, so the master entry never gets the relation
        // attributes. With persist false, script changes to it are not stored at once. A new
        // object is built on each call.
        defineFunction("masterEntry", 0, a -> super.createJSEntry(masterEntry, false));
    }

    /**
     * The linked entry gets the relation attributes.
     */
    @Override
    protected JSEntry createJSEntry(Entry entry, boolean persist) {
        JSEntry jsEntry = super.createJSEntry(entry, persist);
        // Without a source the entry gets no attribute access.
        if (attributesScriptSource != null) {
            jsEntry.setAttributesScriptSource(attributesScriptSource);
        }
        return jsEntry;
    }

    /**
     * Must be called before the first entry() call after setEntry, because entry() builds its
     * script object once and reuses it.
     */
    public void setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
        this.attributesScriptSource = attributesScriptSource;
    }
}
