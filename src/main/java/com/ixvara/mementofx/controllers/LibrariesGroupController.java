/*
 * Displays one group of libraries as a titled grid of icon tiles, and a click on a tile asks the
 * main controller to open that library. init fills the grid with the given descriptors, fixes the
 * cell size and sets the title. setMainController must be called before any tile is clicked, since
 * the click handler reads mainController at click time.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

public class LibrariesGroupController extends BorderPane implements MainController.IMainControllerChildren {
    public GridView<LibraryDescriptor3> libsGridView;
    /**
     * A square cell in pixels, sized to hold the 48-pixel icon, the 5-pixel spacing and the title
     * label below it.
     */
    private static final int LIBRARY_ICON_CELL_SIZE = 74;

    public Label groupTitle;
    public MainController mainController;

    public LibrariesGroupController() {
    }

    public void init(LibrariesGroupModel3 group, List<LibraryDescriptor3> libraries) {
         libsGridView.setItems(FXCollections.observableArrayList(libraries));
         // The grid reuses cells across items, so each LibraryGridCell rebuilds its graphic in
         // updateItem.
         libsGridView.setCellFactory((gridView) -> new LibraryGridCell());
         libsGridView.setCellHeight(LIBRARY_ICON_CELL_SIZE);
         libsGridView.setCellWidth(LIBRARY_ICON_CELL_SIZE);
         initGroup(group);
    }

    public void initGroup(LibrariesGroupModel3 group) {
        groupTitle.setText(group.getTitle());
    }


    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }


    /**
     * A non-static inner class, so the click handler can reach the enclosing controller's
     * mainController.
     */
    private class LibraryGridCell extends GridCell<LibraryDescriptor3> {
        @Override
        protected void updateItem(LibraryDescriptor3 item, boolean empty) {
            super.updateItem(item, empty);
            // Clearing the graphic keeps a recycled empty cell from still showing the previous
            // library.
            if (empty) {
                setGraphic(null);
            }else {

                ImageView icon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(item, 48));
                icon.setFitWidth(48);
                icon.setFitHeight(48);

                Label title = new Label(item.mModel.mTitle);
                title.setLabelFor(icon);

                VBox vBox = new VBox(5, icon, title);
                vBox.setAlignment(Pos.CENTER);

                vBox.setCursor(Cursor.HAND);

                setGraphic(vBox);

                // The handler is replaced on each update, so it captures the UUID of the library
                // currently shown in this cell.
                setOnMouseClicked(event -> mainController.showLibrary(item.mModel.mUUID));

            }
        }
    }
}
