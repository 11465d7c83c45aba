/*
 * Holds a field's validation as a filter rule plus an optional message, and converts it to and
 * from the compact JSON kept in the field's options. Reading needs the template, because the
 * rule's concrete class comes from the default rules of the field's filter. createFilterItem turns
 * the rule into a filter item for the template's field, and buildValidationMessage gives the text
 * shown when a value fails.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of one field: the field's value must pass the filter rule. The message, when set,
 * replaces the default message built from the rule. Without a rule there is no validation.
 */
public class FieldValidationRule {

    /**
     * Short JSON keys for the rule and the message.
     */
    private static final String JSON_RULE = "r";
    private static final String JSON_MESSAGE = "m";

    private IFilterRules rule;
    private String msg;

    /**
     * No rule: the field is not validated.
     */
    public FieldValidationRule() {
    }

    public FieldValidationRule(IFilterRules rule, String msg) {
        this.rule = rule;
        this.msg = msg;
    }

    public IFilterRules getRule() {
        return rule;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A filter item that tests this rule on the template's field of an entry.
     */
    public LibraryFilter.FilterItem createFilterItem(FieldTemplate template) {
        // Keyed by the template's UUID, so the item tests that one field of an entry.
        return new LibraryFilter.FilterItem(template.getUuid(), rule);
    }

    /**
     * The custom message, or else the description of the rule, for example "greater 5".
     */
    public String buildValidationMessage(FieldTemplate template) {
        // An empty message counts as unset and also falls back to the rule description.
        return StringUtils.isNotEmpty(msg) ? msg : rule.description(template);
    }

    /**
     * The rule is stored with the concrete class of the field's filter rules, so it is read back
     * with that class.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        // The shared Gson writes the rule with its runtime class, so the fields of the concrete
        // rule are kept.
        json.add(JSON_RULE, ModelUtils.gson.toJsonTree(rule));
        // A null message leaves the key out, and fromJson then reads the message back as null.
        if (msg != null) {
            json.addProperty(JSON_MESSAGE, msg);
        }
        return json.toString();
    }

    /**
     * Null for an empty JSON, meaning the field has no validation.
     */
    public static FieldValidationRule fromJson(String json, FieldTemplate template) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        // Only the class of the default rules is used, to choose the type the JSON is read into.
        Class<?> rulesClass = template.getController().getFilter().createDefaultRules().getClass();
        IFilterRules rule = (IFilterRules) ModelUtils.gson.fromJson(object.get(JSON_RULE), rulesClass);
        // A missing message key gives null.
        String msg = object.has(JSON_MESSAGE) ? object.get(JSON_MESSAGE).getAsString() : null;
        return new FieldValidationRule(rule, msg);
    }
}
