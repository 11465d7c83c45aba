/*
 * Shows the current plan beside a single embedded pricing page and adds browser features that page
 * can use. JavaScript prompt() calls open a themed text dialog, and pop-up windows open in new
 * stages. When the class loads, a static initializer allows restricted HTTP headers and adds PATCH
 * to the request methods HttpURLConnection accepts. It does this once, before any page is loaded
 * here. When the order-complete page loads, the main controller is refreshed 2000 ms later, so
 * setMainController must have been called first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

public class UpgradeStorageXController extends StackPane implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;
    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;
    private MainController mainController;

    static {
        // Lets the JDK's HTTP connection send headers it otherwise refuses to set.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // Runs once per class load; if it fails, the class cannot be initialized at all.
        patchURLConnection("PATCH");
    }

    public void init(final UserStorageModel3 storage){

        setCurrentPlan(storage);

        loadIndividualPricing();

        webView.getEngine().getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) ->{
            if (newValue == Worker.State.SUCCEEDED){
                loadProgress.setVisible(false);
                if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/examplestore/order/complete")){
                    new Timeline(new KeyFrame(Duration.millis(2000), ae -> mainController.refresh(null))).play();
                }
            }
        });

        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));

        // The page's prompt message becomes the header and its default value becomes the content
        // label, not prefilled input; cancelling returns null to the page.
        webView.getEngine().setPromptHandler(
            param -> {
                TextInputDialog dialog = new TextInputDialog();
                // Applies the application theme so the dialog matches the main window.
                MementoApp.app.initTheme(dialog);
                dialog.setHeaderText(param.getMessage());
                dialog.setContentText(param.getDefaultValue());
                return dialog.showAndWait().orElse(null);
            }
        );

        // Each pop-up gets its own stage and WebView, and the page loads the pop-up content into
        // the returned engine; the requested features are not used.
        webView.getEngine().setCreatePopupHandler(
            features -> {
                Stage stage = new Stage();
                WebView wv2 = new WebView();
                stage.setScene(new Scene(wv2));
                stage.show();
                return wv2.getEngine();
            }
        );
    }

    public void loadIndividualPricing(){
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing2.jsp?user=" + MementoAPI.GET.getUserName());
    }

    public void setCurrentPlan(UserStorageModel3 storage){
        currentPlan.setText(String.format(CommonStrings.getString("upgrade.current_plan"),
                             CommonStrings.getString("cloud.plan." + storage.getPlan())));
        // Team plans whose code starts with "TEAMX" get " | " plus the pluralized "users.count"
        // text for getSlaveUsers appended to the plan label.
        if (storage.getPlan().startsWith("TEAMX")){
            currentPlan.setText(currentPlan.getText() + " | " +
                                 TextUtils.plural("users.count", storage.getSlaveUsers()));
        }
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


    // Adds the given request methods to the set HttpURLConnection accepts.
    public static void patchURLConnection(String ... methods) {
        try {
            // The private static "methods" array is final, so its final bit is cleared through
            // Field's own "modifiers" field before the reference is replaced.
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);
            methodsField.setAccessible(true);

            String[] oldMethods = (String[]) methodsField.get(null);
            // LinkedHashSet keeps the existing order and drops duplicates, so adding a method
            // already present leaves a single copy.
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            methodsSet.addAll(Arrays.asList(methods));
            String[] newMethods = methodsSet.toArray(new String[0]);
            methodsField.set(null/*static field*/, newMethods);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Both reflection failures are rethrown unchecked; from the static initializer this
            // surfaces as an ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }
}
