/*
 * Opens a read-only view of a single entry. The stage builds a layout builder with the view field
 * builder and passes it into the controller loaded from the view FXML. Unlike the edit windows, it
 * subscribes the controller rather than the stage to the event bus, and unsubscribes it when the
 * window hides.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ViewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

public class ViewEntryStage extends EntryStageBase{

    private ViewEntryStageController controller;
    private EntryLayoutBuilder entryLayoutBuilder;
    private Entry entry;

    public ViewEntryStage(final LocalLibrary library, Entry entry){
        super(library, entry);

        this.entry = entry;

        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));

        // The builder is created here, not by the controller, so this stage and the controller
        // share the same instance.
        entryLayoutBuilder = new EntryLayoutBuilder(library,
                new EntryLayoutBuilder.ViewEntryFieldBuilder(), null, "view_entry_layout_type");

        final FXMLLoaderHelper<ViewEntryStageController> loader = new FXMLLoaderHelper<ViewEntryStageController>("/views/view_entry_stage.fxml");

        loader.getController().init(library, entry, entryLayoutBuilder);

        controller = loader.getController();

        new EntrySceneBuilder(library, "view_item_window").build(this, loader.getLayout());

        // The controller is the event subscriber, so any event handling for this window lives in
        // the controller.
        MementoApp.app.getEventBus().subscribe(controller);

        setOnHiding(event -> {
            MementoApp.app.getEventBus().unsubscribe(controller);
            controller = null;
        });
    }

    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }
}
