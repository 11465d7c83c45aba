/*
 * Opens one edit window that applies a single form to a whole list of entries at once. The
 * constructor sets the window icon and title, then builds the edit form over a blank entry made
 * from the supplied field templates rather than from any existing entry. It registers the window
 * on the application event bus so that autofill events reach it, and unregisters when the window
 * hides. Autofill is routed through the shared interface default, using the first entry of the
 * list as its target.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.BulkEditEntriesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class BulkEditEntriesStage extends Stage implements IEditEntryLayoutBuilderStage{

    /**
     * The list being edited; only its size (for the title) and its first element (for autofill)
     * are read here.
     */
    private List<Entry> entries;
    private final EntryLayoutBuilder entryLayoutBuilder;

    public BulkEditEntriesStage(final LocalLibrary library, List<Entry> entries, Collection<FieldTemplate> fields){
        super();
        this.entries = entries;

        // The icon comes from the library as stored in the database, looked up by UUID, and is
        // loaded at size 48.
        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));
        // Example: "Bulk edit ( 3 entries )", where the pluralised count comes from the list size.
        setTitle(CommonStrings.getString("bulk.edit.title")+" ( "+
                TextUtils.plural("entries.count", entries.size())+" )");

        // The same edit-entry view as the single-entry window, but with a controller that receives
        // the full entry list.
        final FXMLLoaderHelper<BulkEditEntriesController> loaderHelper = new FXMLLoaderHelper<BulkEditEntriesController>("/views/edit_entry.fxml",
                new BulkEditEntriesController(entries));

        final BulkEditEntriesController controller = loaderHelper.getController();

        // A blank entry built from the field templates means the form starts empty instead of
        // showing any one entry's values; the returned builder is what autofill later fills.
        entryLayoutBuilder = controller.init(library, Entry.createEmpty(fields, library.getUuid()));

        new EntrySceneBuilder(library, "edit_item_window").build(this, loaderHelper.getLayout());

        /***
         * Events
         */
        MementoApp.app.getEventBus().subscribe(this);

        // Unsubscribing on hide stops a closed window from still receiving autofill events.
        setOnHiding(event -> {
            MementoApp.app.getEventBus().unsubscribe(this);
        });
    }

    @Handler
    public void onAutoFillEvent(AutoFillEvent event){
        try{
            // An empty list makes get(0) throw; that exception is caught below and logged like any
            // other autofill failure.
            autofill(event, entries.get(0));
        }catch (Exception ex){
            log.log(Level.WARNING, "Can't autofill from source", ex);
        }
    }

    @Override
    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }
}
