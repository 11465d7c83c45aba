/*
 * Describes one value an autofill source can supply. Its key looks the value up in a product's
 * value map, and isAllowed decides whether a field controller may receive that value. Field
 * mappings use these objects together with SourceProduct.
 */
package com.ixvara.droidbase.autofill;

import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;

/**
 * A value a source can deliver, named by its key in SourceProduct.getValues().
 */
public class AutoFillSourceField {
    private String key;

    public AutoFillSourceField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * A destination field must be able to take a value from outside, which is what importable
     * fields do.
     */
    public boolean isAllowed(FieldControllerBase controller) {
        return controller instanceof IImportedField;
    }

    /**
     * Null when the product has no value for this key.
     */
    public Object getValue(SourceProduct product) {
        return product.getValues().get(key);
    }
}
