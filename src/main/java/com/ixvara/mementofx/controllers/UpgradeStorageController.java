/*
 * Shows the user's current storage plan and an embedded web view of the server's pricing pages,
 * with toggle buttons that switch between individual and team pricing. init sets the plan label,
 * loads individual pricing and installs a load listener. That listener hides the progress
 * indicator and, when the order-complete page loads, asks the main controller to refresh and sends
 * an analytics event. setMainController must be called before a purchase can finish, since the
 * delayed refresh uses mainController.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.resources.CommonStrings;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class UpgradeStorageController extends StackPane implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;
    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;
    private MainController mainController;
    public ToggleButton individualButton;
    public ToggleButton teamButton;

    public void init(final UserStorageModel3 storage){

        setCurrentPlan(storage);

        loadIndividualPricing();

        webView.getEngine().getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) ->{
            if (newValue == Worker.State.SUCCEEDED){
                loadProgress.setVisible(false);
                // Exact string match, so any other URL, including this one with added query text,
                // does not trigger the refresh.
                if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/examplestore/order/complete")){
                    // A one-shot Timeline runs the refresh 2000 ms later on the FX thread; refresh
                    // receives null.
                    new Timeline(new KeyFrame(Duration.millis(2000), ae -> mainController.refresh(null))).play();
                    MementoApp.app.gaEventHit("feature", "subs_completed", null);
                }
            }
        });

        // Back stays disabled while history is at index 0, so onGoBack is never asked to go before
        // the first page.
        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));

        individualButton.setOnAction(event -> loadIndividualPricing());
        teamButton.setOnAction(event -> loadTeamPricing());
    }

    public void loadIndividualPricing(){
        // The server URL and the user name are concatenated into the query string as they are,
        // without encoding.
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing.jsp?user=" + MementoAPI.GET.getUserName());
    }

    public void loadTeamPricing(){
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing_teams.jsp?user=" + MementoAPI.GET.getUserName());
    }


    public void setCurrentPlan(UserStorageModel3 storage){
        // The plan code selects a localized name through the key "cloud.plan.<plan>", and that
        // name is substituted into the "upgrade.current_plan" format string.
        currentPlan.setText(String.format(CommonStrings.getString("upgrade.current_plan"),
                             CommonStrings.getString("cloud.plan." + storage.getPlan())));
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onRefresh(ActionEvent actionEvent) {
        webView.getEngine().reload();
    }

    public void onGoBack(ActionEvent actionEvent) {
        webView.getEngine().getHistory().go(-1);
    }
}
