/*
 * Lets both edit windows share autofill logic. An implementer only has to expose its
 * EntryLayoutBuilder. The default method picks an autofill source from the event's rules. If that
 * source needs an extra request, autofill waits for the request to succeed; otherwise it fills the
 * form at once.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface IEditEntryLayoutBuilderStage {

    /**
     * Interface constant, so it is also the logger that implementing stages use by the plain name
     * log.
     */
    Logger log = Logger.getLogger(IEditEntryLayoutBuilderStage.class.getName());

    EntryLayoutBuilder getEntryLayoutBuilder();

    default void autofill(AutoFillEvent event, Entry entry){
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(event.getRules());

        // When an extra request is needed, the builder is filled only in the success callback. On
        // failure the form is left unchanged and only a warning is logged.
        if (source.isHaveExtraRequest(event.getExecutionContext())){
            AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getProduct(), event.getExecutionContext());
            extraRequest.setOnSucceeded(e -> {
                getEntryLayoutBuilder().autoFill(event, entry);
            });
            extraRequest.setOnFailed(e -> {
                log.log(Level.WARNING, "Can't execure extra autofill query", extraRequest.getException());
            });
            extraRequest.start();
        }else{
            getEntryLayoutBuilder().autoFill(event, entry);
        }
    }
}
