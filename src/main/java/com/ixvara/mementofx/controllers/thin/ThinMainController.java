/*
 * Narrows the main window: after the base setup it hides the library, group and account menus and
 * most Help items, skips update checks and catalog templates, retitles the stage once storage
 * space is set, and gives the libraries list a context menu holding only a refresh item.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.utils.UIUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class ThinMainController extends MainController {


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        newLibraryMenuItem.setVisible(false);
        newGroupMenuItem.setVisible(false);
        mainMenuAccount.setVisible(false);
        // The loop stops one short of the end, so only the last Help item stays visible; with one
        // item or none, nothing is hidden.
        for (int i = 0; i < helpMenuItem.getItems().size()-1; i++) {
            helpMenuItem.getItems().get(i).setVisible(false);
        }
    }

    @Override
    public void checkUpdate() {}

    @Override
    protected boolean isShowCatalogTemplates() {
        return false;
    }

    @Override
    public void setStorageSpace(UserStorageModel3 storageSpace) {
        super.setStorageSpace(storageSpace);
        MementoApp.app.getMainStage().setTitle("FieldControl Desktop");
    }

    @Override
    protected ContextMenu createLibrariesContextMenu() {
        final MenuItem refreshMenuItem = UIUtils.createMenuItem("refresh", null, this::refresh, null, null);
        return new ContextMenu(refreshMenuItem);
    }
}
