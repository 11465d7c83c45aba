/*
 * Loads the library info view and fills it from the cloud descriptor, titled with the descriptor's
 * title and showing its icon.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.controllers.LibraryInfoController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.UIUtils;

import javafx.scene.control.ButtonType;

/**
 * Shows a cloud library's details, with the same view the download page includes.
 */
public class LibraryPropertiesDialog extends DialogFXMLBase<ButtonType, LibraryInfoController> {

    public LibraryPropertiesDialog(LibraryDescriptor3 library) {
        super("/views/library_info.fxml");
        // The descriptor's title is shown as it is, not looked up as a string key.
        setTitle(library.mModel.mTitle);
        UIUtils.setDialogIcon(this, LibraryIconLoader.GET.loadLibraryIcon(library, 48));

        // The controller is filled only after the view is loaded in the super call.
        getController().option(library);

        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
    }
}
