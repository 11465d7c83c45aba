/*
 * Shows one recent library as an icon and a clickable title; clicking calls back into the main
 * controller with the library's UUID.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * One recently opened library on the welcome page. Clicking it selects the library in the main
 * tree, which opens it.
 */
public class RecentLibraryItemController extends HBox {
    public ImageView libraryIcon;
    public Hyperlink libraryTitle;

    /**
     * The fields must be set before this runs; the click handler reads the UUID only when the link
     * is used.
     */
    public void init(LocalLibrary library, MainController mainController) {
        libraryIcon.setImage(LibraryIconLoader.GET.loadLibraryIcon(library, 32));
        libraryTitle.setText(library.getTitle());
        libraryTitle.setOnAction(event -> mainController.showLibrary(library.getUuid()));
    }
}
