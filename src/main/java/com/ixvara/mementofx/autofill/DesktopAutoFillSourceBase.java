/*
 * Defines the contract every autofill source meets and keeps the registry of known sources. A
 * field's AutofillRules name a source by its code, and getSource maps that code back to an
 * instance. createExecutionContext bundles the rules, library and language, and that context then
 * goes with every search and extra request. Defaults here cover the title, field key lookup, no
 * language and no config form, so a source overrides only what differs.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.autofill.themoviedb.TheMovieDBMovieSource;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;

/**
 * A place string fields can fill entries from: it searches by the typed text, gives products
 * with values, and may need an extra request for the details of the chosen product. Sources are
 * stateless; what belongs to one field comes with its AutofillRules and the execution context.
 */
public abstract class DesktopAutoFillSourceBase {

    /**
     * Settings of one use of a source: the field's rules, the library and the language.
     */
    public static class SourceExecutionContext {
        public final AutofillRules rules;
        public final LocalLibrary library;
        /**
         * Not final, unlike the other two fields, so the language can be changed after the context
         * exists.
         */
        public String lang;

        public SourceExecutionContext(AutofillRules rules, LocalLibrary library, String lang) {
            this.rules = rules;
            this.library = library;
            this.lang = lang;
        }
    }

    /**
     * The sources that can be added to a field.
     */
    public static List<DesktopAutoFillSourceBase> listSources() {
        // Fresh instances on every call. getSource relies on this list, so a source missing from
        // it can never be found by its code.
        return Arrays.asList(new JavaScriptSource(), new TheMovieDBMovieSource());
    }

    /**
     * The source the rules name, or null when no known source has that code.
     */
    public static DesktopAutoFillSourceBase getSource(AutofillRules rules) {
        // The first source whose code equals the rules' code wins. A null or unknown code matches
        // none and gives null, which callers must handle.
        return listSources().stream()
                .filter(s -> s.getCode().equals(rules._sourceCode))
                .findFirst()
                .orElse(null);
    }

    /**
     * Stored in AutofillRules._sourceCode.
     */
    public abstract String getCode();

    public abstract String getTitle();

    /**
     * Title of the source as set up for one field.
     */
    public String getTitle(AutofillRules rules) {
        // The default ignores the rules; it is overridden where the title depends on the field's
        // settings.
        return getTitle();
    }

    /**
     * Title with the kind of data searched, parts joined by separator; sources searching one kind
     * of data only have their title.
     */
    public String getFullTitle(String separator) {
        return getTitle();
    }

    public abstract String getIconId();

    /**
     * Icon shown for a product without image, or null for none.
     */
    public abstract String getEmptyProductIconImageId();

    /**
     * Settings asked for when the source is added, or null when it has none.
     */
    public IAddAutofillDataSourceConfig getDataSourceConfigBuilder() {
        return null;
    }

    public StringConverter<AutoFillSourceField> getSourceFieldTitleConverter() {
        // By default a field is shown by its raw key, e.g. "title".
        return TextUtils.creteStringConverter(AutoFillSourceField::getKey);
    }

    /**
     * The values the source delivers for a field with these rules.
     */
    public abstract List<AutoFillSourceField> listDesktopSourceFields(AutofillRules rules);

    /**
     * The field whose full code is code, or null when none is.
     */
    public AutoFillSourceField findFieldByFullCode(List<AutoFillSourceField> fields, String code) {
        // Compares through getFieldFullCode, so a subclass that changes the full code changes
        // matching too. With duplicates the first in list order is returned; an empty list gives
        // null.
        return fields.stream()
                .filter(f -> getFieldFullCode(f).equals(code))
                .findFirst()
                .orElse(null);
    }

    /**
     * The key the rules store for the field.
     */
    public String getFieldFullCode(AutoFillSourceField field) {
        return field.getKey();
    }

    public boolean isSupportLangOption() {
        return false;
    }

    /**
     * Language codes offered when isSupportLangOption.
     */
    public String[] listLanguages() {
        // Empty by default, matching isSupportLangOption being false.
        return new String[0];
    }

    /**
     * The language is set only for sources that support one.
     */
    public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary library) {
        // For a source without language support the rules' language is never read and lang is
        // null; otherwise rules.getLang picks it from listLanguages.
        return new SourceExecutionContext(rules, library, isSupportLangOption() ? rules.getLang(listLanguages()) : null);
    }

    /**
     * Products found for the query. queryFormat tells what kind of text the query is ("text" for
     * typed text).
     */
    public abstract List<SourceProduct> search(String query, String queryFormat, SourceExecutionContext executionContext) throws IOException;

    /**
     * Address of the search request for sources that search by URL.
     */
    protected abstract String getQueryURL(String query, String appId, SourceExecutionContext executionContext);

    /**
     * Whether a chosen product needs executeExtraRequest before its values are complete.
     */
    public abstract boolean isHaveExtraRequest(Object selectedItem);

    /**
     * Completes the product's values; runs off the FX thread.
     */
    public abstract void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException;
}
