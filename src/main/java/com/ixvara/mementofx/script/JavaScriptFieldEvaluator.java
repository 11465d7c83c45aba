/*
 * Computes a JavaScript field for one entry at a time with Rhino. Each evaluate call enters a
 * context, builds a scope on top of a shared scope that holds the libraries, and adds field() and
 * entry() bound to a read-only wrapper of the entry. It then runs the expression and writes a text
 * and an optional number back into the entry's field. The shared scope is built once per
 * evaluator, so library scripts run only the first time.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Calculates a JavaScript field. The expression sees field('Title') and entry() for the entry
 * being calculated, read-only, and whatever the field's script libraries define. The scope is not
 * a trigger scope, so linked entries are read-only too.
 *
 * The text result is the script value as text. Numeric result types also store the number; a
 * script Date counts as Unix time in seconds, like the other date values of calculations.
 */
public class JavaScriptFieldEvaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(JavaScriptFieldEvaluator.class.getName());

    private final FieldTemplate template;
    private final CalcOptions calcOptions;
    /**
     * Standard objects and the loaded libraries, made on the first evaluation and shared by the
     * later ones. Each evaluation runs in a fresh scope on top of it, so its variables don't stay.
     */
    private ScriptableObject sharedScope;

    public JavaScriptFieldEvaluator(FieldTemplate template) {
        this.template = template;
        // The template's controller must be a ScriptFieldControllerBase, or the cast throws. The
        // options are read once here, so a changed expression or library list needs a new
        // evaluator.
        this.calcOptions = ((ScriptFieldControllerBase) template.getController()).getCalcOptions(template);
    }

    /**
     * On failure the number is cleared and the error message becomes the text, as for
     * calculations.
     */
    @Override
    public void evaluate(Entry entry) {
        Double numberResult = null;
        String textResult;
        // The try-with-resources block exits the Rhino context even when the script throws.
        try (Context cx = TriggerScriptScope.enterContext()) {
            Scriptable scope = createScope(cx);

            JSEntryReadOnly jsEntry = new JSEntryReadOnly();
            jsEntry.option(entry);
            // The wrapper gets the evaluation scope as its prototype and parent, so its methods
            // can find the standard objects.
            ScriptRuntime.setObjectProtoAndParent(jsEntry, scope);
            // Rhino turns the first argument into a string before the lookup, so field(1) looks up
            // the title "1".
            ScriptableObject.putProperty(scope, "field", new LambdaFunction(scope, "field", 1,
                    (c, s, thisObj, args) -> jsEntry.field(ScriptRuntime.toString(args, 0))));
            ScriptableObject.putProperty(scope, "entry", new LambdaFunction(scope, "entry", 0,
                    (c, s, thisObj, args) -> jsEntry));

            Object result = cx.evaluateString(scope, calcOptions.getExpression(), template.getTitle(), 1, null);
            // Both a JavaScript null and undefined leave the text and the number empty.
            if (result == null || result instanceof Undefined) {
                textResult = null;
            } else {
                textResult = Context.toString(result);
                if (calcOptions.isNumericResult()) {
                    numberResult = toNumber(result);
                }
            }
        } catch (RhinoException | IOException e) {
            // The number stays null on this path, and the exception message replaces any partial
            // text.
            log.log(Level.WARNING, "Can't evaluate script of " + template.getTitle(), e);
            textResult = e.getMessage();
        }
        // The field is always written, on success and on failure, so an old result never survives.
        EntryField scriptField = entry.getField(template.getNumber());
        scriptField.getContent().setRealContent(numberResult);
        scriptField.getContent().setStringContent(textResult);
    }

    private Scriptable createScope(Context cx) throws IOException {
        // When a library fails to load, the IOException leaves sharedScope null, so the next
        // evaluation tries the whole load again.
        if (sharedScope == null) {
            ScriptableObject scope = new NativeObject();
            TriggerScriptScope.initStandardObjects(cx, scope);
            ScriptDownloader scriptDownloader = new ScriptDownloader();
            for (String lib : calcOptions.getLibs()) {
                cx.evaluateString(scope, scriptDownloader.load(lib), lib, 1, null);
            }
            sharedScope = scope;
        }
        // Names the script defines land in this new object, and lookups fall through to
        // sharedScope. With a null parent, this object is the top-level scope of the evaluation.
        Scriptable scope = cx.newObject(sharedScope);
        scope.setPrototype(sharedScope);
        scope.setParentScope(null);
        return scope;
    }

    /**
     * Null for a value that is not a number (NaN).
     */
    private Double toNumber(Object result) {
        double number = Context.toNumber(result);
        // Context.toNumber gives a Date in milliseconds, so 1500000 ms becomes 1500 seconds.
        if (result instanceof Scriptable && "Date".equals(((Scriptable) result).getClassName())) {
            number = number / 1000;
        }
        // Text that is not a number, such as "abc", converts to NaN and so stores no number.
        return Double.isNaN(number) ? null : number;
    }

    /**
     * An entry for script fields: read-only, and entries reached from it are read-only as well.
     */
    public static class JSEntryReadOnly extends JSEntryBase {

        public JSEntryReadOnly() {
        }

        @Override
        public String getClassName() {
            return "JSEntryReadOnly";
        }

        public void option(Entry entry) {
            this.entry = entry;
        }

        @Override
        protected JSEntryBase createLinkedEntry(Entry linkedEntry) {
            // Linked entries get the same read-only wrapper, with this entry as prototype and
            // parent, so they share its scope chain.
            JSEntryReadOnly jsEntry = new JSEntryReadOnly();
            jsEntry.option(linkedEntry);
            ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
            return jsEntry;
        }
    }
}
