/*
 * Global Rhino scope for a library's trigger scripts. A caller creates it for a library and
 * configures it with the chaining setters and addArgs. TriggersManager.run then enters a Context
 * and calls init, which installs the restricted standard objects, the script object classes and
 * the global functions once per scope. The functions read the scope's fields when called: entry()
 * builds and caches the entry's script object, cancel() sets the flag TriggersManager checks after
 * the run, and http() builds a request object guarded by the permissions.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.IJsHttpRequestFactory;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.script.js.JsHttpResult;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.script.JsHttpRequestFactoryImpl;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Top-level script scope of a library's triggers. Besides the standard objects, scripts get:
 * entry() the current entry (changeable), cancel() to veto the operation at a "before" moment,
 * log(text), arg(name) an action argument by its title, and http() with get(url, headers),
 * post(url, data, headers) and form(url, parts), allowed only with the network permission.
 */
public class TriggerScriptScope extends ScriptableObject {
    /**
     * Receives the log output of every script; consoles attach handlers to it.
     */
    public static final Logger log = Logger.getLogger(TriggerScriptScope.class.getName());

    private final LocalLibrary library;
    private TriggersPermissions permissions;
    /**
     * The entry that entry() exposes; while null, entry() returns undefined.
     */
    private Entry entry;
    private boolean persist;
    /**
     * Built on the first entry() call and dropped by setEntry, so all scripts run in the scope for
     * one entry share one object and see each other's changes.
     */
    private JSEntry jsEntry;
    private final List<EntryField> args = new ArrayList<>();
    private boolean canceled = false;
    /**
     * Set once init succeeds. Later scripts run in the same scope keep the globals that earlier
     * scripts defined.
     */
    private boolean initialized = false;

    /**
     * Starts with the permissions granted on this computer for the library. The script
     * environment is built only when a script first runs in the scope.
     */
    public TriggerScriptScope(LocalLibrary library) {
        this.library = library;
        // Read once here; a grant saved later reaches this scope only through setPermissions.
        this.permissions = TriggersManager.INSTANCE.getPermissions(library.getUuid());
    }

    @Override
    public String getClassName() {
        return "global";
    }

    /**
     * Enters a Context on the calling thread for script work; close it when done.
     */
    public static Context enterContext() {
        Context cx = Context.enter();
        // Context.enter binds the Context to the calling thread, so entering and closing must
        // happen on the same thread, as the try-with-resources in TriggersManager.run does.
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /**
     * Standard objects without Java access (scripts reach files and network only through the
     * permitted functions), plus the script object classes the field controllers create, so those
     * objects get their methods when placed in the scope.
     */
    public static void initStandardObjects(Context cx, ScriptableObject scope) {
        cx.initSafeStandardObjects(scope);
        try {
            ScriptableObject.defineClass(scope, JSEntryBase.class);
            // The last argument asks Rhino to map the Java class hierarchy onto the script
            // prototypes of the defined class.
            ScriptableObject.defineClass(scope, JSEntry.class, false, true);
            ScriptableObject.defineClass(scope, JavaScriptFieldEvaluator.JSEntryReadOnly.class, false, true);
            ScriptableObject.defineClass(scope, JSListItem.class);
            ScriptableObject.defineClass(scope, JSUsers.class);
            ScriptableObject.defineClass(scope, JSGeolocations.class);
            ScriptableObject.defineClass(scope, JSContacts.class);
            ScriptableObject.defineClass(scope, JsHttpResult.class);
        } catch (ReflectiveOperationException e) {
            // initialized is set only after this returns, so the next run in the scope tries the
            // whole setup again; TriggersManager.run logs the exception.
            throw new IllegalStateException("Can't define script classes", e);
        }
    }

    /**
     * Builds the script environment on first use; needs the Context of the running thread.
     */
    void init(Context cx) {
        if (!initialized) {
            initStandardObjects(cx, this);
            // The method is overridable, so subclass functions are added here too; overrides must
            // call super to keep the base functions.
            defineFunctions();
            initialized = true;
        }
    }

    /**
     * The global functions of the scope; subclasses add theirs.
     */
    protected void defineFunctions() {
        defineFunction("entry", 0, a -> {
            // Built lazily, so a script that never calls entry() creates no entry object.
            if (jsEntry == null && entry != null) {
                jsEntry = createJSEntry(entry, persist);
            }
            return jsEntry != null ? jsEntry : Undefined.instance;
        });
        defineFunction("cancel", 0, a -> {
            // Only sets the flag: the script keeps running, and later triggers in the same event
            // still run. The operation is vetoed when TriggersManager reads isCanceled afterwards.
            canceled = true;
            return Undefined.instance;
        });
        defineFunction("log", 1, a -> {
            // With no argument, ScriptRuntime.toString(a, 0) gives "undefined", which is what gets
            // logged.
            log.info(ScriptRuntime.toString(a, 0));
            return Undefined.instance;
        });
        defineFunction("arg", 1, a -> arg(ScriptRuntime.toString(a, 0)));
        defineFunction("http", 0, a -> http());
    }

    /**
     * Defines a global script function whose body gets the call arguments.
     */
    protected void defineFunction(String name, int arity, Function<Object[], Object> body) {
        // DONTENUM keeps the functions out of for-in loops over the global object. The body
        // receives only the argument array, not the Context or this.
        defineProperty(name, new LambdaFunction(this, name, arity, (c, scope, thisObj, a) -> body.apply(a)), DONTENUM);
    }

    /**
     * The script object of an entry of this scope.
     */
    protected JSEntry createJSEntry(Entry entry, boolean persist) {
        JSEntry jsEntry = new JSEntry();
        jsEntry.init(entry, persist);
        // Gives the object the JSEntry prototype registered in this scope by init, so its methods
        // work only after init has run.
        ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        return jsEntry;
    }

    public TriggerScriptScope setEntry(Entry entry) {
        return setEntry(entry, true);
    }

    /**
     * persist tells whether changes made by scripts are stored at once. It is false for an entry
     * still open in an editor, which stores it itself.
     */
    public TriggerScriptScope setEntry(Entry entry, boolean persist) {
        this.entry = entry;
        this.persist = persist;
        // Dropping the cached object makes the next entry() call build one for the new entry with
        // the new persist value.
        this.jsEntry = null;
        return this;
    }

    public TriggerScriptScope setPermissions(TriggersPermissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public void addArgs(Collection<EntryField> args) {
        // Arguments accumulate across calls, and arg() returns the first title match, so arguments
        // added earlier win over later ones with the same title.
        this.args.addAll(args);
    }

    LocalLibrary getLibrary() {
        return library;
    }

    /**
     * True once any script run in this scope called cancel().
     */
    boolean isCanceled() {
        return canceled;
    }

    /**
     * Titles match ignoring case; an unknown title raises a script not-found error.
     */
    private Object arg(String name) {
        // For example, arg("amount") finds a field titled "Amount".
        EntryField field = args.stream()
                .filter(f -> f.getTemplate().getTitle().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> ScriptRuntime.notFoundError(this, name));
        // The field's controller produces the value, and javaToJS wraps it for the script.
        return Context.javaToJS(field.getTemplate().getController().getJavaScriptValue(field, this), this);
    }

    private Object http() {
        // Checked on every http() call against the current permissions. A denial is a
        // PermissionError the script can catch.
        if (!permissions.isNetwork()) {
            throw ScriptRuntime.constructError("PermissionError", "Network access is not allowed");
        }
        // A new factory per http() call, sending the application's user agent.
        IJsHttpRequestFactory factory = new JsHttpRequestFactoryImpl(SystemUtils.getUserAgent());
        Context cx = Context.getCurrentContext();
        // Context.getCurrentContext() is set only while a script runs on this thread, which is the
        // only time http() is called.
        Scriptable http = cx.newObject(this);
        ScriptableObject.putProperty(http, "get", new LambdaFunction(this, "get", 2, (c, scope, thisObj, a) ->
                request(() -> factory.get(ScriptRuntime.toString(a, 0), headers(a, 1)))));
        ScriptableObject.putProperty(http, "post", new LambdaFunction(this, "post", 3, (c, scope, thisObj, a) ->
                request(() -> factory.post(ScriptRuntime.toString(a, 0), body(c, a), headers(a, 2)))));
        ScriptableObject.putProperty(http, "form", new LambdaFunction(this, "form", 2, (c, scope, thisObj, a) ->
                request(() -> factory.form(ScriptRuntime.toString(a, 0), formParts(a)))));
        return http;
    }

    private interface HttpCall {
        JsHttpResult call() throws IOException;
    }

    /**
     * Network failures reach the script as a Java exception it can catch.
     */
    private Object request(HttpCall call) {
        try {
            JsHttpResult result = call.call();
            // Gives the result the JsHttpResult prototype registered by initStandardObjects, so
            // scripts can call its methods.
            ScriptRuntime.setObjectProtoAndParent(result, this);
            return result;
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    /**
     * Script objects are maps; a missing or non-object argument means no headers.
     */
    private Map headers(Object[] a, int index) {
        // Rhino script objects implement Map, so an object literal works as headers. For example,
        // get(url) with no second argument sends no headers.
        return index < a.length && a[index] instanceof Map ? (Map) a[index] : Collections.emptyMap();
    }

    /**
     * Text is sent as it is, an object as its JSON form.
     */
    private String body(Context cx, Object[] a) {
        // For post, a[1] is the data. A script object becomes JSON text, a string or number
        // becomes its text, and a missing argument becomes "undefined".
        if (a.length > 1 && a[1] instanceof Scriptable) {
            return (String) NativeJSON.stringify(cx, this, a[1], null, null);
        }
        return ScriptRuntime.toString(a, 1);
    }

    /**
     * Uploading a file ("file:" value) reads it, so it needs the file read permission.
     */
    private Map<String, String> formParts(Object[] a) {
        // LinkedHashMap keeps the parts in the script object's key order.
        Map<String, String> parts = new LinkedHashMap<>();
        if (a.length > 1 && a[1] instanceof Map) {
            for (Object o : ((Map<?, ?>) a[1]).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                parts.put(Context.toString(e.getKey()), Context.toString(e.getValue()));
            }
        }
        // Checked after all parts are collected and before any request is made. A part whose value
        // starts with "file:" without the file read permission raises PermissionError, and nothing
        // is sent.
        if (!permissions.isFileRead() && parts.values().stream().anyMatch(v -> v.startsWith("file:"))) {
            throw ScriptRuntime.constructError("PermissionError", "File reading is not allowed");
        }
        return parts;
    }
}
