/*
 * Lets a JavaScript field's script read every library field, each inserted in the form
 * field('Title').
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Predicate;

/**
 * Properties editor of a JavaScript field. A field is referenced in the script as
 * field('Title'), the form JavaScriptFieldController looks for when it checks field usage.
 */
public class JavaScriptFieldPropertiesController extends ScriptFieldPropertiesControllerBase {

    /**
     * Every library field can be read from a script.
     */
    @Override
    protected Predicate<FieldTemplate> fieldVariableFilter() {
        return t -> true;
    }

    @Override
    protected String getVariableSyntax(FieldTemplate t) {
        // Example: a field titled Price is inserted as field('Price').
        return "field('" + t.getTitle() + "')";
    }
}
