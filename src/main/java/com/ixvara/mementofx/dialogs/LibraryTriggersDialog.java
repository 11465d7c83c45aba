/*
 * Edits a library's scripts and their permissions. OK and Apply both save through saveTriggers.
 * Apply consumes its action so the dialog stays open, while OK's filter lets the action through so
 * the dialog closes after saving.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.controllers.TriggersController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class LibraryTriggersDialog extends DialogFXMLBase<ButtonType, TriggersController> {

    public LibraryTriggersDialog(LocalLibrary library){
        super("/views/triggers.fxml");
        setResizable(true);
        setTitle(CommonStrings.getString("library.scripts") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/source-code-32.png");

        getController().init(library);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            saveTriggers(library);
        });

        // Minimum size is set on the dialog's window, which is reached through the pane's scene.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.setMinHeight(500);
        stage.setMinWidth(800);

        Node applyButton = getDialogPane().lookupButton(ButtonType.APPLY);
        applyButton.addEventFilter(ActionEvent.ACTION, event -> {
            saveTriggers(library);
            event.consume();
        });

        // Adds a help button for the adding-scripts topic on the left side of the button bar.
        UIUtils.createHelpButton(this, "adding-scripts", ButtonBar.ButtonData.LEFT);
    }

    /**
     * Writes the triggers and permissions as JSON into the library options and persists them
     * locally. It then updates the trigger manager's saved permissions and drops its cache for
     * this library. Finally it queues the options as a model cloud commit, starts a push service
     * and posts a change event.
     */
    private void saveTriggers(LocalLibrary library) {
        List<Trigger> triggers = getController().getTriggers();

        library.getOptions().mTriggers = Trigger.toJson(triggers);
        library.getOptions().mScriptsPermissions = getController().getCurrentPermissions().toJson();
        library.persist();
        TriggersManager.INSTANCE.savePermissions(library.getUuid(), getController().getCurrentPermissions());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // Only the options are set on the container, so the commit carries just the changed
        // options.
        MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer = new MementoPushCommand3.PushAttr.LibraryModelContainer(23);
        modelContainer.setOptions(library.getOptions());
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);

        new PushModelService(library).start();

        MementoApp.postEvent(new ChangeLibraryEvent(library, true));
    }
}
