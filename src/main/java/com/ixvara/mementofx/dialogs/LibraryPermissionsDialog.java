/*
 * Loads the permissions view, titles the dialog with the library's title, sets the library icon,
 * and hands the library to the controller.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LibraryPermissionsController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

/**
 * Edits who may read, change, create and delete entries of a library. Every change is saved to the
 * server as it is made, so the dialog only has a Close button.
 */
public class LibraryPermissionsDialog extends DialogFXMLBase<ButtonType, LibraryPermissionsController> {

    public LibraryPermissionsDialog(LocalLibrary library) {
        super("/views/library_permissions.fxml");
        // For example, the permissions string, then " - ", then "Books".
        setTitle(CommonStrings.getString("library.permissions") + " - " + library.getTitle());
        // The library icon is loaded at size 48.
        UIUtils.setDialogIcon(this, LibraryIconLoader.GET.loadLibraryIcon(library, 48));
        setResizable(true);

        // The controller exists only after the view file is loaded in the super call, so init must
        // follow it.
        getController().init(library);

        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
    }
}
