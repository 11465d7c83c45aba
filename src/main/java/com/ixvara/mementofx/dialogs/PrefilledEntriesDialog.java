/*
 * Edits one library's prefilled entries in an FXML dialog titled with the library's name. When OK
 * is pressed, the controller's entries are written into the database's prefill map for that
 * library, keyed by entry UUID, and committed before the dialog closes. Cancel saves nothing.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.PrefilledEntriesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class PrefilledEntriesDialog extends DialogFXMLBase<ButtonType, PrefilledEntriesController> {

    public PrefilledEntriesDialog(LocalLibrary library) {
        super("/views/prefilled_entries.fxml");
        setTitle(CommonStrings.getString("prefilled") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/list-16.png");

        getController().init(library);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        Node applyButton = getDialogPane().lookupButton(ButtonType.OK);
        // The filter does not consume the event, so after the save OK still closes the dialog.
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> {
            savePrefilledEntries(library);
        });
    }

    /**
     * Clears the prefill map returned for the library's UUID, refills it from the controller and
     * commits. An entry with a UUID already put overwrites the earlier one, so duplicates keep the
     * last entry.
     */
    private void savePrefilledEntries(LocalLibrary library) {
        Map<String, PrefillEntry> prefilled = Database.DB.prefilled(library.getUuid());
        prefilled.clear();
        getController().getPrefillEntries().forEach(i -> {
            PrefillEntry entry = prefilled.put(i.getUuid(), i);
        });
        Database.DB.commit();
    }
}
