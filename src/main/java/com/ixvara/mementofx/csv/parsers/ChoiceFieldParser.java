/*
 * Turns text or script values into selected items of a choice field and hands the resulting list
 * to the saver callback given to the constructor. parse splits the text on the options' divider
 * and looks up each token by its trimmed, lowercased title among the template's listed items. When
 * the options allow it and the library's isOwner check passes, a missing item is created, the
 * whole item list is saved back through the controller, and the optional add listener is told.
 * Script input goes through parse with the default options, with lists joined by commas first.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ChoiceFieldParser implements IFieldParser<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {

    /**
     * Receives the field and its matched items; parse never writes the field content itself.
     */
    private BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver;
    /**
     * Only passed on to the formatter that getFieldFormatter returns.
     */
    private boolean multi;
    private Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener;

    public ChoiceFieldParser(boolean multi, BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver) {
        this.multi = multi;
        this.itemsSaver = itemsSaver;
    }

    public ChoiceFieldParser setItemAddListener(Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener) {
        this.itemAddListener = itemAddListener;
        return this;
    }

    @Override
    public void parseJavaScript(EntryField field, Object obj) throws FieldParseException {
        // Script lists are flattened to one comma-joined string so they reuse the text path; other
        // objects go through javaScriptObjectToString, where null stays null and so clears the
        // field.
        List<?> list = ScriptUtils.toList(obj);
        if (list != null) {
            //noinspection unchecked
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        } else {
            parse(field, javaScriptObjectToString(obj), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String value, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) throws FieldParseException {
        // The divider is matched literally and a null value clears the field. An empty divider
        // keeps the value as one token. String.split drops trailing empty tokens.
        String[] tokens = value == null ? new String[0] : options.divider.isEmpty() ? new String[]{value} : value.split(Pattern.quote(options.divider));

        // Casts the template's controller to a choice controller, and lists the items once per
        // call; the same items instance is shared by every token lookup below.
        ChoiceFieldControllerBase.ChoiceItems items = ((ChoiceFieldControllerBase)field.getTemplate().getController()).listItems(field.getTemplate());
        // Tokens with no match that are not created come back null and are filtered out, so the
        // saver may get fewer items than tokens, or an empty list.
        itemsSaver.accept(field, Arrays.stream(tokens)
                .map((token) -> getChoiceItem(field.getTemplate(), items, token, options.createNewValues))
                .filter(Objects::nonNull).collect(Collectors.toList()));
    }

    private ChoiceFieldControllerBase.ChoiceItem getChoiceItem(FieldTemplate template, ChoiceFieldControllerBase.ChoiceItems items, String token, boolean createNewValues) {
        // The lookup uses the trimmed, lowercased token, while create below is passed the
        // untrimmed token.
        ChoiceFieldControllerBase.ChoiceItem item = items.findByTitle(token.trim().toLowerCase());
        // If new values are not allowed or the library's isOwner check fails, an unmatched token
        // is ignored.
        if(item == null && createNewValues && Database.DB.libraries().get(template.getLibUUID()).isOwner()) {
            item = items.create(token);
            ((ChoiceFieldControllerBase)template.getController()).saveItems(template, items.list(), items.isSort(), true);
            if(itemAddListener != null) { itemAddListener.accept(item); }
        }
        return item;
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // A new formatter is built on each call, carrying the multi flag.
        return new ChoiceFieldFormatter(multi);
    }
}
