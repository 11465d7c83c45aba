/*
 * Converts text or script values into a dynamic list field's JSON content and stores it through
 * the inherited StringFieldParser parse. In text, each line is an item: a leading "*" marks it
 * checked and a leading "-" unchecked. Script lists accept list items, objects with a "text" key,
 * or any other value as unchecked text. Either way the items are serialized as a JSON array with
 * the shared Gson instance, and an empty result becomes null.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DynamicListFieldController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;

public class DynamicListFieldParser extends StringFieldParser {

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Empty or null input clears the field by passing null on.
        if(StringUtils.isEmpty(value)) {
            value = null;
        } else {
            List<DynamicListFieldController.ListItem> items = new ArrayList<>();
            // For "* milk\n-eggs\nbread" the items are ("milk", checked), ("eggs", unchecked) and
            // ("bread", unchecked); blank lines inside the text become items with empty text,
            // while trailing blank lines are dropped by split.
            for (String line : value.split("\n")) {
                if (line != null) {
                    if (line.startsWith("*")) {
                        items.add(new DynamicListFieldController.ListItem(line.substring(1).trim(), true));
                    } else if (line.startsWith("-")) {
                        items.add(new DynamicListFieldController.ListItem(line.substring(1).trim(), false));
                    } else {
                        items.add(new DynamicListFieldController.ListItem(line.trim(), false));
                    }
                }
            }

            // Input made only of line breaks, such as "\n", splits to no lines, so items stays
            // empty and the field is cleared.
            value = items.isEmpty() ? null : ModelUtils.gson.toJson(items.toArray(new DynamicListFieldController.ListItem[0]));
        }
        super.parse(field, value, options);
    }

    @Override
    public void parseJavaScript(EntryField field, Object obj) throws FieldParseException {
        List<?> list = ScriptUtils.toList(obj);
        if(list != null) {
            List<DynamicListFieldController.ListItem> items = new ArrayList<>();
            for (Object i : list) {
                // A list item brings its own text and checked state.
                if (i instanceof JSListItem) {
                    JSListItem item = (JSListItem)i;
                    items.add(new DynamicListFieldController.ListItem(item.value(), item.checked()));
                } else if (i instanceof NativeObject) {
                    NativeObject objItem = (NativeObject)i;
                    // Objects without a "text" key are skipped; a missing "checked" counts as
                    // false, and any other value is converted with JavaScript truthiness.
                    if (objItem.containsKey("text")) {
                        items.add(new DynamicListFieldController.ListItem(objItem.get("text").toString(), ScriptRuntime.toBoolean(objItem.getOrDefault("checked", Boolean.FALSE))));
                    }
                } else {
                    // Any other element becomes an unchecked item holding its JavaScript string
                    // form.
                    items.add(new DynamicListFieldController.ListItem(Context.toString(i), false));
                }
            }

            String stringContent = items.isEmpty() ? null : ModelUtils.gson.toJson(items.toArray(new DynamicListFieldController.ListItem[0]));
            super.parse(field, stringContent, getDefaultParserOptions());
        } else {
            // Values that are not lists fall back to the inherited script handling.
            super.parseJavaScript(field, obj);
        }
    }

}
