/*
 * Field whose value comes from a JavaScript evaluator made for each template; results sit in the
 * entry content's real and string slots. Sorting compares the real value first, then the string.
 * Two extended property panels are offered, the script editor and then, through
 * nextFieldPropertiesEx, the library list. Both save back through setCalcOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.controllers.JavaScriptFieldLibrariesController;
import com.ixvara.mementofx.controllers.JavaScriptFieldPropertiesController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.scene.Node;

import org.apache.commons.lang3.ObjectUtils;

public class JavaScriptFieldController extends ScriptFieldControllerBase implements IFieldPropertiesEx, ICalcValue, IFieldDoubleValue {

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate fieldTemplate) {
        return new JavaScriptFieldEvaluator(fieldTemplate);
    }

    @Override
    public String getTitle() {
        return "field.type.js";
    }

    @Override
    public String getCode() {
        return "ft_script";
    }

    @Override
    public String getStringValue(final EntryField field) {
        return field.getContent().getStringContent();
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare orders null before any number; the collator decides only when the
        // two real values are equal or both null.
        int c = ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        if (c == 0) { //lookup for string values, if numeric value is equals
            c = TextUtils.compareWithCollator(field1.getContent().getStringContent(), field2.getContent().getStringContent());
        }
        return c;
    }

    @Override
    public String getPropertiesExTitle() {
        return "script";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The FXML is loaded with the given controller instance, and its callback saves edited
        // CalcOptions onto the template.
        FXMLLoaderHelper<JavaScriptFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/calc_field_properties.fxml",new JavaScriptFieldPropertiesController());
        loader.getController().setScriptOptions(template, (CalcOptions calcOptions) -> setCalcOptions(template, calcOptions), controller);
        return loader.getLayout();
    }

    @Override
    protected CalcOptions createDefaultCalcOptions() {
        CalcOptions calcOptions = new CalcOptions();
        calcOptions.setResultType(4);
        return calcOptions;
    }

    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        // Case-insensitive match on the title in single or double quotes, e.g. title "Price" is
        // found in getField('PRICE'); an unquoted title is not.
        final String lTitle = template.getTitle().toLowerCase();
        final String lExpression = expression.toLowerCase();
        return lExpression.contains("'" + lTitle + "'") || lExpression.contains("\"" + lTitle + "\"");
    }

    @Override
    public IFieldPropertiesEx nextFieldPropertiesEx() {
        return new IFieldPropertiesEx() {
            @Override
            public String getPropertiesExTitle() {
                return "trigger.js_libraries";
            }

            @Override
            public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter controller) {
                FXMLLoaderHelper<JavaScriptFieldLibrariesController> loader = new FXMLLoaderHelper<>("/views/javascript_field_libraries.fxml");
                loader.getController().init(template, libs -> {
                    // Reads the current options again and replaces only the libraries, so the
                    // other script settings are kept.
                    JavaScriptFieldController.this.setCalcOptions(template, JavaScriptFieldController.this.getCalcOptions(template).setLibs(libs));
                });
                return loader.getLayout();
            }

            @Override
            public boolean isExpandedExNode() {
                return false;
            }
        };
    }

    @Override
    public IFieldFilter getFilter() {
        return new ScriptFieldFilter();
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // The real slot may be null when the script stored no number.
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // Number format for the default locale.
        return DecimalFormat.getInstance();
    }


}
