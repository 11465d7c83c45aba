/*
 * Wraps a Rhino script object as an autofill product. `create` accepts only a `NativeObject`, and
 * `parse` copies each of its key/value pairs as strings into the product's values, taking "id" as
 * the product id. The getters then read "title" (falling back to "name"), "thumb" and "desc" from
 * those values.
 */
package com.ixvara.mementofx.autofill.script;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class JavaScriptSourceProduct extends SourceProduct {

    @Override
    public String getTitle() {
        return (String)(getValues().containsKey("title") ?
                getValues().get("title") : getValues().get("name"));
    }

    @Override
    public String getImageURL() {
        return (String)getValues().get("thumb");
    }

    @Override
    public String getHint() {
        return (String)getValues().get("desc");
    }

    public static JavaScriptSourceProduct create(Object obj){
        if (obj instanceof NativeObject) {
            JavaScriptSourceProduct product = new JavaScriptSourceProduct();
            product.parse(obj);
            return product;
        }
        // Any other object, null included, gives null rather than an empty product.
        return null;
    }

    public void parse(Object obj) {
        if (obj instanceof NativeObject) {
            NativeObject map = (NativeObject) obj;
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                addValue(Context.toString(e.getKey()), Context.toString(e.getValue()));
            }

            if (map.containsKey("id")) {
                setId(Context.toString(map.get("id")));
            }
        }
    }
}
