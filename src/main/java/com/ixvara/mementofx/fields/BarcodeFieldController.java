/*
 * Reuses the advanced string field for barcodes. It forces a single line whatever the template
 * says, and asks autofill sources by barcode.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;

/**
 * A barcode kept as its text. The value is typed in one line, and autofill sources are asked by
 * barcode.
 */
public class BarcodeFieldController extends StringFieldAdvController {

    @Override
    public String getTitle() {
        return "field.type.barcode";
    }

    @Override
    public String getCode() {
        return "ft_barcode";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        // The template is ignored, so a barcode editor is never multi-line.
        return true;
    }

    @Override
    protected String getAutofillQueryFormat() {
        return "barcode";
    }
}
