/*
 * Supplies the completion popup of an autofill field with products. Each request's typed text goes
 * to the source's search, together with the query format and execution context fixed at
 * construction. One provider serves one field, so these three never change between requests. Any
 * failure of the search becomes an empty list, so typing goes on.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Suggestions of an autofill field: the products the source finds for the typed text. Runs on
 * the completion binding's background thread. A failed search gives no suggestions and is logged.
 */
public class AutofillSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<SourceProduct>> {
    private static final Logger log = Logger.getLogger(AutofillSuggestionProvider.class.getName());

    private final DesktopAutoFillSourceBase source;
    private final DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
    private final String queryFormat;

    public AutofillSuggestionProvider(DesktopAutoFillSourceBase source,
                                      DesktopAutoFillSourceBase.SourceExecutionContext executionContext,
                                      String queryFormat) {
        this.source = source;
        this.executionContext = executionContext;
        this.queryFormat = queryFormat;
    }

    @Override
    public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest request) {
        try {
            // The typed text is passed unchanged; what counts as a match is left to the source.
            return source.search(request.getUserText(), queryFormat, executionContext);
        } catch (Exception e) {
            log.log(Level.WARNING, "Autofill search failed: " + source.getTitle(), e);
            return Collections.emptyList();
        }
    }
}
