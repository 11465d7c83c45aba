/*
 * Turns off the single-line and autocomplete option groups of the text field for every fixed-form
 * text type that extends it.
 */
package com.ixvara.mementofx.fields;

/**
 * Base of text fields with a fixed form (e-mail, phone, link, password, list): their editor is
 * chosen by the type, so the single line and autocomplete options are not offered.
 */
public abstract class StringFieldAdvController extends StringFieldController {

    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }
}
