/*
 * Fills an owner label and a read-only id field from a cloud library descriptor.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Owner and id of a cloud library. Used on the download page and in the library properties
 * dialog.
 */
public class LibraryInfoController extends VBox {
    public Label ownerLabel;
    /**
     * A read-only text field, so the id can be selected and copied.
     */
    public TextField uuidField;

    /**
     * Reads mOwner and the model's mUUID. It sets the field read-only on every call, so the FXML
     * needs no setting for it.
     */
    public void option(LibraryDescriptor3 descriptor) {
        ownerLabel.setText(descriptor.mOwner);
        uuidField.setText(descriptor.mModel.mUUID);
        uuidField.setEditable(false);
    }
}
