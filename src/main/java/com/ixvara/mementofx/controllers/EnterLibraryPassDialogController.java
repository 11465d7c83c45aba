/*
 * Checks a typed password against a stored hash by hashing it with LibraryKeyItem.createPassHash,
 * and shows or clears an error label.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Asks for the password of an encrypted library. The entered password is accepted only when its
 * hash matches the library key's password hash.
 */
public class EnterLibraryPassDialogController extends VBox {
    public PasswordField passField;
    public Label errorLabel;

    /**
     * Must be set before checkPass, which calls equals on it.
     */
    private String targetHash;

    public void setTargetHash(String targetHash) {
        this.targetHash = targetHash;
    }

    /**
     * Shows the error message when the password is wrong.
     */
    public boolean checkPass() {
        // An empty field is hashed and compared like any other text.
        boolean right = targetHash.equals(LibraryKeyItem.createPassHash(getPass()));
        errorLabel.setText(right ? "" : CommonStrings.getString("library.password.wrong"));
        return right;
    }

    public String getPass() {
        return passField.getText();
    }
}
