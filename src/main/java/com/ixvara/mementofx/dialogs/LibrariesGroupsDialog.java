/*
 * Asks which group a library should move into, showing the groups as children of a root node in a
 * tree. The dialog result is only a button type, so callers read the chosen group from
 * getSelectedGroup afterwards.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;

public class LibrariesGroupsDialog extends Dialog<ButtonType> {

    private final TreeView treeView;

    public LibrariesGroupsDialog(LibraryDescriptor3 library, List<LibrariesGroupModel3> groups){
        MementoApp.app.initTheme(this);
        setTitle(String.format(CommonStrings.getString("library.move.dialog.title"), library.mModel.mTitle));

        treeView = new TreeView();
        treeView.setShowRoot(true);
        treeView.setRoot(new TreeItem(CommonStrings.getString("libraries.my")));
        treeView.getRoot().setExpanded(true);
        treeView.getRoot().setGraphic(new ImageView("/images/toolbar/cloud-16.png"));
        // Each group becomes a tree item through the main controller's factory; getSelectedGroup
        // later unwraps these item values.
        treeView.getRoot().getChildren().addAll(groups.stream().map(MainController.GroupTreeItem::createTreeItem).collect(Collectors.toList()));

        treeView.setOnMouseClicked(event -> {
            // A double-click confirms only when the selection is a group, so double-clicking the
            // root does nothing.
            if(event.getClickCount() == 2){
                LibrariesGroupModel3 group = getSelectedGroup();
                if(group != null){
                    setResult(ButtonType.OK);
                    close();
                }
            }
        });

        getDialogPane().setContent(treeView);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK is enabled for any selection, the root included, and for the root getSelectedGroup
        // returns null.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(treeView.getSelectionModel().selectedItemProperty().isNull());
    }

    public LibrariesGroupModel3 getSelectedGroup(){
        TreeItem selected = (TreeItem) treeView.getSelectionModel().getSelectedItem();
        // Returns null when nothing is selected or when the selected value is not a group tree
        // item, such as the root's title string.
        return selected != null && selected.getValue() instanceof MainController.GroupTreeItem ? ((MainController.GroupTreeItem)selected.getValue()).group : null;
    }
}
