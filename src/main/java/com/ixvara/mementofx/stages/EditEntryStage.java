/*
 * Opens the edit form for a single entry, which may be new or already stored. Before the form is
 * built, it fires the open-form trigger, choosing the create event or the modify event depending
 * on whether the entry is already in the library. The controller's init returns the layout
 * builder, which autofill events later fill through the interface default. While the window is
 * showing it receives events from the event bus. It also offers a save / don't-save confirmation
 * that either closes the window or hands off to the controller's save handler.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.EditEntryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

public class EditEntryStage extends EntryStageBase implements IEditEntryLayoutBuilderStage{

    private EntryLayoutBuilder entryLayoutBuilder;
    private Entry entry;
    private EditEntryController controller;

    public EditEntryStage(final LocalLibrary library, Entry entry){
        super(library, entry);

        this.entry = entry;

        setMinHeight(300);
        setMinWidth(400);

        entry.calc();

        // An entry counts as new when its UUID is not a key of the library's stored entries; this
        // flag picks the trigger event and is also passed to the controller.
        final boolean newEntry = !Database.DB.entries(library.getUuid()).containsKey(entry.getUUID());
        // The trigger runs before the controller and layout are created, so it sees the entry
        // before any form is built.
        TriggersManager.INSTANCE.event((newEntry)?TriggerEvents.CREATE_ENTRY:
                TriggerEvents.MODIFY_ENTRY, TriggerMoments.OPEN_FORM,
                new TriggerScriptScope(library).setEntry(entry, false));

        final FXMLLoaderHelper<EditEntryController> loaderHelper = new FXMLLoaderHelper<EditEntryController>("/views/edit_entry.fxml",
                new EditEntryController());

        controller = loaderHelper.getController();

        // The builder returned here is the one that autofill writes into.
        entryLayoutBuilder = controller.init(library, entry, newEntry);

        new EntrySceneBuilder(library, "edit_item_window").build(this, loaderHelper.getLayout());

        /***
         * Events
         */
        MementoApp.app.getEventBus().subscribe(this);

        // On hide the stage leaves the event bus and drops its controller reference.
        setOnHiding(event -> {
            MementoApp.app.getEventBus().unsubscribe(this);
            controller = null;
        });
    }

    @Handler
    public void onAutoFillEvent(AutoFillEvent event){
        autofill(event, entry);
    }

    @Override
    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }

    /**
     * Brings the window forward and asks whether to save. Choosing NO closes the window. Choosing
     * YES calls the controller's save handler with a null event. Dismissing the dialog without
     * choosing a button leaves the window open.
     */
    public void showCloseNotificationDialog(){
        toFront();

        String title = entry.getTitle();
        // A null or empty title falls back to the localized "untitled" string, which is used in
        // both the dialog header and its message.
        if (StringUtils.isEmpty(title)){
            title = CommonStrings.getString("untitled");
        }

        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, title);
        alert.getButtonTypes().setAll(new ButtonType(CommonStrings.getString("save"), ButtonBar.ButtonData.YES),
                new ButtonType(CommonStrings.getString("dont_save"), ButtonBar.ButtonData.NO));
        alert.setContentText(String.format(CommonStrings.getString("close_edit_entry_dialog"), title));

        alert.showAndWait().ifPresent((b) -> {
            if (b.getButtonData() == ButtonBar.ButtonData.NO) {
                close();
            }else if (b.getButtonData() == ButtonBar.ButtonData.YES){
                controller.onClickSave(null);
            }
        });
    }

    public Entry getEntry() {
        return entry;
    }
}
