/*
 * Shared behavior for computed field types. Options are stored as CalcOptions through the base
 * JSON option mechanism, and createDefaultFieldJsonOption hands the subclass defaults to the base
 * when none are saved. The value is read from whichever content the evaluator filled. The card
 * shows it as a wrapped label in both view and edit mode. Subclasses supply the evaluator, the
 * dependency test and the default options.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.script.IScriptEvaluator;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Scriptable;

/**
 * Base of the computed fields (calculation, JavaScript). The value is written by the field's
 * evaluator into the real content (numbers) and/or the string content (text); the user never
 * edits it. The script and its options are kept as the template's JSON options.
 */
public abstract class ScriptFieldControllerBase extends FieldControllerBase {

    /**
     * Builds the evaluator that fills this template's value.
     */
    public abstract IScriptEvaluator createEvaluator(FieldTemplate template);

    /**
     * True when the expression refers to the given field, so that field is computed first.
     */
    public abstract boolean isPresentTemplateInScript(String expression, FieldTemplate template);

    /**
     * Options of a field whose options were never saved.
     */
    protected abstract CalcOptions createDefaultCalcOptions();

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return CalcOptions.class;
    }

    @Override
    protected FieldJsonOptionBase createDefaultFieldJsonOption() {
        return createDefaultCalcOptions();
    }

    public CalcOptions getCalcOptions(FieldTemplate template) {
        // The cast holds because getJsonOptionsClass names CalcOptions and the defaults come from
        // createDefaultCalcOptions.
        return (CalcOptions) getJsonOptions(template);
    }

    public void setCalcOptions(FieldTemplate template, CalcOptions calcOptions) {
        saveJsonOptions(template, calcOptions);
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Empty only when neither content is set; an empty string with no number also counts as
        // empty.
        return StringUtils.isEmpty(field.getContent().getStringContent()) && field.getContent().getRealContent() == null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    /**
     * The editor only shows the value; it is refreshed through setCardEditValue whenever the entry
     * is recomputed.
     */
    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // The edit node is the same Label as the view, which is why setCardEditValue can cast to
        // Label.
        return createCardView(field, parent);
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        ((Label) editNode).setText(Objects.toString(value, null));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // The number wins when both contents are set, so a script sees a Double rather than the
        // text; with neither set it gets null.
        Double number = field.getContent().getRealContent();
        return number != null ? number : field.getContent().getStringContent();
    }

    /**
     * A computed field has no format of its own, so aggregations of it offer a result format.
     * Takes effect for the subclasses that are IAggrField.
     */
    public boolean isSupportAggregationResultFormat() {
        return true;
    }

    @Override
    public boolean isCanBeReadonly() {
        // The user never types a computed value, so readonly, unique and prefill settings are not
        // offered.
        return false;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isSupportPrefill() {
        return false;
    }
}
