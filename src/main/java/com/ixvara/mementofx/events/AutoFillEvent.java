/*
 * An immutable message carrying what an autofill needs: the field where the product was picked,
 * the product, the rules that map its data to fields, and the context the source ran with. All
 * four are set only by the constructor, and the receiving edit form reads them to fill its other
 * fields.
 */
package com.ixvara.mementofx.events;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * A product was picked in an autofill field; the open edit form fills its other fields from it.
 */
public class AutoFillEvent {
    private final EntryField mField;
    private final SourceProduct mProduct;
    private final AutofillRules mRules;
    /**
     * The context of the source run that produced the product.
     */
    private final DesktopAutoFillSourceBase.SourceExecutionContext mExecutionContext;

    public AutoFillEvent(EntryField field, SourceProduct product, AutofillRules rules,
                         DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
        mField = field;
        mProduct = product;
        mRules = rules;
        mExecutionContext = executionContext;
    }

    public EntryField getField() {
        return mField;
    }

    public SourceProduct getProduct() {
        return mProduct;
    }

    public AutofillRules getRules() {
        return mRules;
    }

    public DesktopAutoFillSourceBase.SourceExecutionContext getExecutionContext() {
        return mExecutionContext;
    }
}
