/*
 * Connects a script's attribute access on a linked entry to attribute fields. Each get or set asks
 * the source callback for a fresh field list, finds the field by case-insensitive title, and
 * converts values through that field's controller. A null saver makes the source read-only, and
 * set then does nothing.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class RelationAttributesScriptSource {
    private Callback<Entry,List<EntryField>> attributeSource;
    private BiConsumer<EntryField, Callback<Entry,List<EntryField>>> saver;

    public RelationAttributesScriptSource(Callback<Entry, List<EntryField>> attributeSource, BiConsumer<EntryField, Callback<Entry,List<EntryField>>> saver) {
        this.attributeSource = attributeSource;
        this.saver = saver;
    }

    /**
     * The first title match wins, and null means no field has that name.
     */
    private EntryField findAttrField(List<EntryField> attrFields, String name) {
        for (EntryField f : attrFields) {
            if (f.getTemplate().getTitle().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public Object get(Scriptable scope, Entry entry, String name) {
        EntryField attrField = findAttrField(scope, entry, name);
        // The controller turns the field content into a JavaScript value in the caller's scope.
        return attrField.getTemplate().getController().getJavaScriptValue(attrField, scope);
    }

    @NotNull
    public EntryField findAttrField(Scriptable scope, Entry entry, String name) {
        List<EntryField> attrFields = attributeSource.call(entry);

        EntryField attrField = findAttrField(attrFields, name);
        if (attrField == null) {
            // An unknown attribute name raises Rhino's not-found error inside the script, so
            // callers never receive null.
            throw ScriptRuntime.notFoundError(scope, name);
        }
        return attrField;
    }

    public void set(Scriptable scope, Entry entry, String name, Object value) {
        // On a read-only source, an assignment is silently dropped with no error.
        if (!isSupportSet()) {
            return;
        }

        EntryField attrField = findAttrField(scope, entry, name);
        // The attribute's controller is cast to IImportedField, so it must provide a parser.
        IFieldParser parser = ((IImportedField)attrField.getTemplate().getController()).getFieldParser();

        try {
            parser.parseJavaScript(attrField, value);
        } catch (IFieldParser.FieldParseException e) {
            // A parse failure becomes a JavaScript TypeError that names the value, the attribute
            // and the parser's reason.
            throw ScriptRuntime.typeError("Can't set value '"+value+"' to attribute "+name+" : "+e.getMessage());
        }

        // The parser already changed attrField in place, and the saver now writes it back to its
        // owner.
        saver.accept(attrField, attributeSource);
    }

    public boolean isSupportSet() {
        return saver != null;
    }
}
