/*
 * JavaFX Service that runs one extra request for a product the user picked; the fields are fixed
 * at construction, and each start builds a new task over them.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Completes a chosen product with the source's extra request in the background; the value is the
 * completed product.
 */
public class AutofillExtraRequestService extends Service<SourceProduct> {
    private final DesktopAutoFillSourceBase source;
    private final SourceProduct product;
    private final DesktopAutoFillSourceBase.SourceExecutionContext executionContext;

    public AutofillExtraRequestService(DesktopAutoFillSourceBase source, SourceProduct product,
                                       DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
        this.source = source;
        this.product = product;
        this.executionContext = executionContext;
    }

    @Override
    protected Task<SourceProduct> createTask() {
        return new Task<SourceProduct>() {
            @Override
            protected SourceProduct call() throws Exception {
                // The return value of executeExtraRequest is ignored; the task yields the same
                // product object it was given, so the service value reflects whatever the call
                // changed in it, and an exception here fails the task instead.
                source.executeExtraRequest(product, executionContext);
                return product;
            }
        };
    }
}
