/*
 * Wraps an Entry so scripts can read field values by title, relation attributes and back-links
 * from other libraries. Field lookup goes through findField, and each value is converted by the
 * field's controller and then wrapped for the script's scope. Objects for linked entries come from
 * createLinkedEntry, which subclasses override so that linked entries match their own access
 * level. The entry must be set before a script calls any function; only the attribute source may
 * stay null.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.script.LinksFromFinder;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * An entry as scripts see it, read-only: field values by field title, relation attributes when
 * the entry was reached through a link that has them, and entries of other libraries linking to
 * it. Field values come from the field controllers, with this object as their scope.
 */
public class JSEntryBase extends ScriptableObject {
    /**
     * Set by JSEntry.init or by createLinkedEntry; every function reads it.
     */
    protected Entry entry;
    /**
     * Null by default, which makes attr and setAttr raise not-found errors.
     */
    private RelationAttributesScriptSource attributesScriptSource;

    public JSEntryBase() {
    }

    @Override
    public String getClassName() {
        return "JSEntryBase";
    }

    public void setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
        this.attributesScriptSource = attributesScriptSource;
    }

    /**
     * Titles match ignoring case, and the first match wins. An unknown title raises a script
     * not-found error.
     */
    @JSFunction
    public Object field(String name) {
        EntryField field = findField(name);
        // The controller gets this object as scope and produces a Java value; javaToJS then wraps
        // it so the script can use it in the same scope.
        return Context.javaToJS(field.getTemplate().getController().getJavaScriptValue(field, this), this);
    }

    /**
     * Without an attribute source every name is unknown and raises a not-found error.
     */
    @JSFunction
    public Object attr(String name) {
        if (attributesScriptSource == null) {
            throw ScriptRuntime.notFoundError(this, name);
        }
        // The source receives both this script object and the underlying entry, so it can resolve
        // the attribute for the link that led here.
        return Context.javaToJS(attributesScriptSource.get(this, entry, name), this);
    }

    /**
     * Read-only attribute sources ignore the value.
     */
    @JSFunction
    public void setAttr(String name, Object value) {
        if (attributesScriptSource == null) {
            throw ScriptRuntime.notFoundError(this, name);
        }
        // Writes go to the attribute source, not to the entry, so saving them is up to that
        // source.
        attributesScriptSource.set(this, entry, name, value);
    }

    /**
     * Entries of the library titled libName whose link field fieldName points at this entry, or a
     * message text when the lookup fails.
     */
    @JSFunction
    public Object linksFrom(String libName, String fieldName) {
        // createLinkedEntry is passed as the factory, so the results are read-only here and
        // writable when this is a JSEntry. The top-level scope is also passed to the finder.
        return new LinksFromFinder(entry, ScriptableObject.getTopLevelScope(this), this::createLinkedEntry)
                .linksFrom(libName, fieldName);
    }

    protected EntryField findField(String name) {
        // Fields are scanned in the entry's own order, which decides which field wins when two
        // titles differ only in case.
        return entry.getFields().stream()
                .filter(f -> f.getTemplate().getTitle().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> ScriptRuntime.notFoundError(this, name));
    }

    /**
     * Object for an entry reached from this one; it is read-only like this one.
     */
    protected JSEntryBase createLinkedEntry(Entry linkedEntry) {
        JSEntryBase jsEntry = new JSEntryBase();
        jsEntry.entry = linkedEntry;
        // Takes prototype and parent scope from this object, so the new object lives in the same
        // script scope.
        ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        return jsEntry;
    }
}
