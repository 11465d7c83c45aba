/*
 * Adds writing to the read-only script entry. set finds the field by title, passes the script
 * value to that field's parser, and then stores the entry unless it was set up as non-persistent.
 * Linked entries reached from this object are also writable JSEntry objects, so scripts can change
 * them too. One of the init methods must run before any script call, because every method reads
 * the entry field.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IImportedField;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * An entry that trigger scripts may change. A change is stored at once when the entry is
 * persistent; an entry still being edited (persist false) is saved by its editor.
 */
public class JSEntry extends JSEntryBase {
    /**
     * Decides whether set saves at once; the one-argument init always leaves it true.
     */
    private boolean persist = true;

    public JSEntry() {
    }

    @Override
    public String getClassName() {
        return "JSEntry";
    }

    public void init(Entry entry) {
        init(entry, true);
    }

    /**
     * Pass false for an entry still open in its editor, so the changes stay in memory until that
     * editor saves it.
     */
    public void init(Entry entry, boolean persist) {
        this.entry = entry;
        this.persist = persist;
    }

    /**
     * The value goes through the field's parser, as script values do for attributes. A value the
     * parser rejects raises a script TypeError.
     */
    @JSFunction
    public void set(String name, Object value) {
        // An unknown title throws the not-found error here, before any parser is touched.
        EntryField field = findField(name);
        // Every settable field controller implements IImportedField, or this cast throws.
        IFieldParser parser = ((IImportedField) field.getTemplate().getController()).getFieldParser();
        try {
            parser.parseJavaScript(field, value);
        } catch (IFieldParser.FieldParseException e) {
            // The value, the field title and the parser's message together make the TypeError text
            // the script receives; nothing is saved in that case.
            throw ScriptRuntime.typeError("Can't set value '" + value + "' to field " + name + " : " + e.getMessage());
        }
        // Runs only after a successful parse, so a rejected value never reaches storage.
        saveIfPersist();
    }

    /**
     * Public, so other code that changes the entry can end with the same save rule.
     */
    public void saveIfPersist() {
        if (persist) {
            entry.persist();
        }
    }

    /**
     * Entries reached from a changeable entry are changeable and persistent.
     */
    @Override
    protected JSEntryBase createLinkedEntry(Entry linkedEntry) {
        JSEntry jsEntry = new JSEntry();
        jsEntry.init(linkedEntry);
        // Takes its prototype and parent scope from this object, so the linked object resolves
        // names in the same script scope.
        ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        return jsEntry;
    }
}
