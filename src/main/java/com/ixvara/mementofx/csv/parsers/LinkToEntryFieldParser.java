/*
 * Resolves each divider-separated name against the cached entries of the linked library and, after
 * clearing the old links, adds a link for each match through the link controller.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Links the entries of the linked library named in the value, split by the divider. Each name is
 * an entry UUID or an entry title (ignoring case); names that match no entry are skipped, as
 * unknown choice values are. The links replace the field's current ones and get default
 * attributes.
 */
public class LinkToEntryFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) throws FieldParseException {
        final String slaveLibUUID = LinkToEntryFieldController.getSlaveLibraryUUID(field.getTemplate());
        if (slaveLibUUID == null) {
            // This check comes before clearRef, so without a linked library the field keeps its
            // current links.
            throw new FieldParseException("Linked library is not set");
        }
        final LinkToEntryFieldController controller = (LinkToEntryFieldController) field.getTemplate().getController();
        final Map<String, Entry> slaveEntries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(slaveLibUUID);

        field.getContent().clearRef();
        // Pattern.quote makes the divider literal, so a divider such as "|" or "." is not read as
        // a regular expression; a null value only clears the links.
        for (String token : value != null ? value.split(Pattern.quote(options.divider)) : new String[0]) {
            String name = token.trim();
            Entry entry = slaveEntries.get(name);
            if (entry == null) {
                // When no map key equals the name, titles are scanned in the map's order and the
                // first match wins, so with duplicate titles that order decides which entry is
                // linked.
                entry = slaveEntries.values().stream().filter(e -> name.equalsIgnoreCase(e.getTitle())).findFirst().orElse(null);
            }
            if (entry != null) {
                controller.addEntry(field, entry.getUUID());
            }
        }
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
