/*
 * Stores user references in a field as newline-separated URIs built by UserObject.createURI. Text
 * input is split on the options' divider, and script user chains are walked through next() for
 * their usernames. Both feed one helper that writes the field's string content directly.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class UserFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) throws FieldParseException {
        // The divider is matched literally; a null value clears the field.
        usersnamesToFieldContent(field, value == null ? Stream.<String>empty() : Arrays.stream(value.split(Pattern.quote(options.divider))));
    }

    /**
     * Empty or null names are dropped before trimming, so a name made only of spaces stays as an
     * empty string: "ann, ,bob" with divider "," gives URIs for "ann", "" and "bob". An empty
     * stream stores the empty string.
     */
    private void usersnamesToFieldContent(EntryField field, Stream<String> stream) {
        field.getContent().setStringContent(stream
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .map(UserFieldController.UserObject::createURI)
                .collect(Collectors.joining("\n")));
    }

    @Override
    public void parseJavaScript(EntryField field, Object obj) throws FieldParseException {
        if(obj instanceof JSUsers) {
            JSUsers users = (JSUsers)obj;
            List<String> usernames = new ArrayList<>();
            // Collects the usernames along the chain until next() returns null.
            while(users != null) {
                usernames.add(users.username());
                users = users.next();
            }
            usersnamesToFieldContent(field, usernames.stream());
        } else {
            // Other values take the text path with the default options.
            parse(field, javaScriptObjectToString(obj), getDefaultParserOptions());
        }
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
