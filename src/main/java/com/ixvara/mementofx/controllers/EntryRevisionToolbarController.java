/*
 * Binds the revert button so it is disabled whenever the library's access manager denies editing,
 * and lets the owner attach the revert action.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

public class EntryRevisionToolbarController {
    public Button revertVersionButton;

    public void init(LibraryAccessManager libraryAccessManager){
        revertVersionButton.disableProperty().bind(libraryAccessManager.canEdit().not());
    }

    public void setRevertCallback(EventHandler<ActionEvent> callback){
        revertVersionButton.setOnAction(callback);
    }
}
