/*
 * Fills the start pane with a how-to hint, up to five recent libraries, a lite-version notice and
 * help links. The main controller injects itself through setMainController, and this must happen
 * before init, because recent items and the create and upgrade handlers use it. The help handlers
 * open fixed help pages through URIUtils.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class WelcomeController extends AnchorPane implements MainController.IMainControllerChildren{
    public HBox fromAndroidHowTo;
    public Hyperlink fromAndroidHowToLink;
    public VBox recentContentLayout;
    public HBox recent;
    public HBox liteVersion;
    public HBox newLibraryBox;
    public VBox helpBox;
    public Label welcomeTextLabel;

    private MainController mainController;

    /**
     * Shows the how-to box only when there are no libraries, and hides the recent section whenever
     * it has no items.
     */
    public void init(boolean haveLibraries){
        fromAndroidHowTo.setVisible(!haveLibraries);
        fromAndroidHowTo.setManaged(!haveLibraries);

        recent.visibleProperty().bind(Bindings.isNotEmpty(recentContentLayout.getChildren()));
        recent.managedProperty().bind(recent.visibleProperty());


        if (haveLibraries){
            // Sorts libraries by last access time, newest first, and skips those no longer in the
            // database or not active. Of the rest, up to five are added in that order; with access
            // times 30, 10 and 20, the order is 30, 20, 10.
            Database.DB.librariesAccessTime().entrySet().stream().
                    sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue())).
                    filter(e -> Database.DB.libraries().containsKey(e.getKey())).
                    filter(e -> MementoApp.isActiveLibrary(e.getKey())).
                    limit(5).
                    forEach(e -> addRecent(e.getKey()));
        }

        // Managed mirrors visibility, so the notice takes no space outside the lite build.
        liteVersion.setVisible(MementoApp.app.isLite());
        liteVersion.setManaged(liteVersion.isVisible());
    }

    /**
     * Loads one item view per library and passes it the main controller, which must already be
     * set.
     */
    private void addRecent(String libUUID) {
        FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
        loader.getController().init(Database.DB.libraries().get(libUUID), mainController);
        recentContentLayout.getChildren().add(loader.getLayout());
    }

    /**
     * The main controller carries out library creation.
     */
    public void onCreateNewLibrary(ActionEvent actionEvent) {
        //delegate this process to main controller
        mainController.onNewLibrary(actionEvent);
    }

    /**
     * Builds a new popover for each click and anchors it to the how-to link.
     */
    public void onHowUploadToCloud(ActionEvent actionEvent) {
        ImageView image = new ImageView("/images/ui/how_upload_to_cloud.png");
        PopOver popOver = new PopOver(image);
        popOver.show(fromAndroidHowToLink);
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    /**
     * Each help handler opens a fixed page and ignores the event.
     */
    public void onHelpGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.dbapp.example/?ht_kb_category=getting-started");
    }

    public void onHelpWorkLibraries(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.dbapp.example/?ht_kb_category=working-with-libraries");
    }

    public void onHelpWorkData(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.dbapp.example/?ht_kb_category=working-with-data");
    }

    public void onHelpReports(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.dbapp.example/?ht_kb_category=reports");
    }

    public void onHelpTeamwork(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.dbapp.example/?ht_kb_category=teamwork");
    }

    public void onHelpWiki(ActionEvent actionEvent) {
        URIUtils.openURI("http://wiki.dbapp.example");
    }

    public void onHelpForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://groups.google.com/forum/#!forum/dbapp-users");
    }
}
