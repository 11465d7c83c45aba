/*
 * Lets the user paint an image set up with the given paint options. OK returns the controller's
 * WritableImage, and Cancel returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.PaintDialogController;
import com.ixvara.mementofx.fields.PaintFieldController;

import javafx.scene.control.ButtonType;
import javafx.scene.image.WritableImage;

public class PaintDialog extends DialogFXMLBase<WritableImage, PaintDialogController> {
    private PaintFieldController.PaintOptions paintOptions;

    public PaintDialog(PaintFieldController.PaintOptions paintOptions) {
        super("/views/paint_dialog.fxml");

        getController().setPaintOptions(paintOptions);

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);

        // The image is read from the controller only on OK, so Cancel discards the drawing.
        setResultConverter((dialogButton) -> {
            return (dialogButton == ButtonType.OK) ? getController().getImage() : null;
        });
    }
}
