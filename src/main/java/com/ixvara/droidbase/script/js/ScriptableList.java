/*
 * Lets Java lists reach scripts as real arrays; JsHttpResult uses it for header values.
 */
package com.ixvara.droidbase.script.js;

import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

/**
 * A script array holding the list's elements, with the Array prototype of the scope, so scripts
 * get length, indexing and the array methods. Later changes to the Java list are not seen.
 */
public class ScriptableList extends NativeArray {

    public ScriptableList(Scriptable scope, List<?> list) {
        // toArray copies the elements into a dense array at construction.
        super(list.toArray());
        // Without the builtin prototype and parent, the object would lack Array methods such as
        // join and map.
        ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Array);
    }
}
