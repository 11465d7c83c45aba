/*
 * Runs a test dialog for an autofill data source and writes everything it sees into a newest-first
 * log list. init resolves the source and its execution context for the given library and attaches
 * a completion binding to the query field. Each suggestion lookup is logged as "Received" with its
 * products. Each chosen completion is logged as "Selected", after an extra request if the source
 * needs one. Records from the trigger script logger are added too, and that handler stays attached
 * to the shared logger until removeLogHandler is called.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.AutofillSuggestionProvider;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;

import java.util.Collection;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;

public class TestScriptDataSourceDialogController extends VBox {
    public CustomTextField queryField;

    public ListView<String> outputList;
    /**
     * Backing list for outputList; every entry is inserted at index 0, so the newest line is shown
     * at the top.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();

    private DesktopAutoFillSourceBase source;
    private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
    private AutofillCompletionTextBinding binding;


    /**
     * Needs queryField and outputList already injected; libUUID is resolved through the database's
     * library map to build the execution context that every lookup and extra request reuses.
     */
    public void init(AutofillRules autofillRules, String libUUID) {
        source = DesktopAutoFillSourceBase.getSource(autofillRules);
        executionContext = source.createExecutionContext(autofillRules,
                Database.DB.libraries().get(libUUID));

        binding = new AutofillCompletionTextBinding(queryField,
                this.source,
                new SuggestionProvider(this.source, this.executionContext));

        // Completion events go through onCompletion, which decides whether an extra request must
        // run before the product is printed.
        binding.setOnAutoCompleted(completion -> onCompletion(completion));
        outputList.setItems(logs);

        // The logger is static, so without removeLogHandler this dialog's list would keep
        // receiving script log records after it is closed.
        TriggerScriptScope.log.addHandler(logHandler);
    }

    private void onCompletion(AutoCompletionTextBinding2.AutoCompletionEvent<SourceProduct> event) {
        // When the source needs an extra request, the product is printed only after that
        // background service succeeds; if the service does not succeed, nothing is printed.
        if (source.isHaveExtraRequest(executionContext)) {
            AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getCompletion(), executionContext);
            extraRequest.setOnSucceeded(e -> printProduct(event.getCompletion()));
            extraRequest.start();
        } else {
            printProduct(event.getCompletion());
        }
    }

    /**
     * Reached via Platform.runLater from the suggestion lookup; e.g. two products with values a=1
     * and b=2 produce "Received:\n[a:1]\n[b:2]\n".
     */
    private void printProducts(Collection<SourceProduct> products){
        if (products.size() == 0) {
            logs.add(0, "Received: empty");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("Received:\n");

            for (SourceProduct p : products) {
                builder.append("[").append(p.getValues().entrySet().stream()
                        .map(e -> e.getKey() + ":" + e.getValue())
                        .collect(Collectors.joining(", "))).append("]");
                builder.append("\n");
            }
            logs.add(0, builder.toString());
        }
    }

    /**
     * Uses the same "[key:value, ...]" format as printProducts, on a single line prefixed
     * "Selected: ".
     */
    private void printProduct(SourceProduct p){
        StringBuilder builder = new StringBuilder();
        builder.append("Selected: ");

        builder.append("[").append(p.getValues().entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", "))).append("]");
        logs.add(0, builder.toString());
    }

    public void onClearOutput(ActionEvent actionEvent){
        logs.clear();
    }

    /**
     * Passes the suggestion results through unchanged and also logs them; call is not run on the
     * FX thread, so the list update is posted with Platform.runLater.
     */
    private class SuggestionProvider extends AutofillSuggestionProvider {
        SuggestionProvider(DesktopAutoFillSourceBase source,
                           DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
            super(source, executionContext, "text");
        }

        @Override
        public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest param) {
            Collection<SourceProduct> result = super.call(param);
            Platform.runLater(() -> printProducts(result));
            return result;
        }
    }

    /**
     * Records can arrive from any thread, so formatting and insertion are posted to the FX thread;
     * flush and close have nothing to release.
     */
    private Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Platform.runLater(() -> logs.add(0,
                    TriggersController.logFormatter.format(record)));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    };

    public void removeLogHandler(){
        TriggerScriptScope.log.removeHandler(logHandler);
    }
}
