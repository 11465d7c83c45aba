/*
 * Drives a password-reset dialog. The email is sent with ResetPasswordService, and bound
 * visibility switches between the email form, a progress indicator while the service runs, and a
 * success message once it succeeds. Failures show a message in the error label. getDisableOK lets
 * the owning dialog disable OK while a request runs or the email is empty.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.ResetPasswordService;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class ResetPasswordDialogController extends StackPane implements Initializable {
    public ProgressIndicator progress;
    public AnchorPane        emailLayout;
    public TextField         emailField;
    public Label sendSuccess;
    public Label error;

    private ResetPasswordService resetPasswordService = new ResetPasswordService();
    private BooleanProperty      sended               = new SimpleBooleanProperty();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progress.visibleProperty().bind(resetPasswordService.runningProperty());
        // The form hides while a request runs and stays hidden after a success.
        emailLayout.visibleProperty().bind(Bindings.and(progress.visibleProperty().not(), sended.not()));
        sendSuccess.visibleProperty().bind(sended);
        // The window grows to fit a message, so the buttons stay in sight.
        error.textProperty().addListener((observable, oldValue, newValue) -> error.getScene().getWindow().sizeToScene());

        resetPasswordService.setOnSucceeded(event -> {
            // Setting the flag swaps the form for the success label, and an analytics event is
            // recorded.
            sended.set(true);
            MementoApp.app.gaEventHit("feature", "reset_password", null);
        });
        resetPasswordService.setOnFailed(event -> onFailReset(event));
    }

    private void onFailReset(WorkerStateEvent workerStateEvent) {
        error.setVisible(true);
        // A 404 from the API is read as no account for the email and shown with the entered
        // address; any other failure shows the exception's message.
        if(resetPasswordService.getException() instanceof MementoAPI.MementoRequestException && ((MementoAPI.MementoRequestException)resetPasswordService.getException()).getResponseCode() == 404){
            error.setText(String.format(CommonStrings.getString("lost_password.dialog.no_account"), emailField.getText()));
        } else {
            error.setText(resetPasswordService.getException().getMessage());
        }
    }

    public void send() {
        // restart rather than start lets the user try again after a failure, because a Service can
        // only start from the READY state.
        resetPasswordService.setEmail(emailField.getText()).restart();
    }

    public BooleanBinding getDisableOK() {
        return Bindings.or(progress.visibleProperty(), emailField.textProperty().isEmpty());
    }

    /**
     * True once a request has succeeded in this dialog.
     */
    public boolean isSended() {
        return sended.get();
    }
}
