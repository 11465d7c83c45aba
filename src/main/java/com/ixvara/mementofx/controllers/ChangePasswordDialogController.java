/*
 * Runs a change-password dialog: change checks the new password locally and then restarts
 * changeTask, which calls the server on a background thread. On response code 200 the task signs
 * in again with the new password, removes the stored "pass" and "save_pass" options and commits
 * the database. getChangeTask lets outside code attach handlers to the service, and showError
 * turns a failure into text on the error line.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class ChangePasswordDialogController extends StackPane implements Initializable {
    public Label error;
    public PasswordField currentPass;
    public PasswordField newPass;
    public PasswordField newPass2;
    public ProgressIndicator progress;
    public VBox inputLayout;

    /**
     * A 5-character password such as "abc12" is rejected with this limit of 6.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The changeTask field initializer has already run by the time FXML calls initialize, even
        // though the field is declared further down.
        progress.visibleProperty().bind(changeTask.runningProperty());
        // The spinner replaces the input fields while the request runs.
        inputLayout.visibleProperty().bind(progress.visibleProperty().not());
        error.visibleProperty().bind(error.textProperty().isNotEmpty());
        // The window fits the error line, so the buttons stay in sight.
        error.textProperty().addListener((observable, oldValue, newValue) -> error.getScene().getWindow().sizeToScene());
    }

    public void change() {
        // Length is checked before the two entries are compared, so only one error shows at a
        // time.
        if(newPass.getText().length() < MIN_PASSWORD_LENGTH) {
            error.setText(String.format(CommonStrings.getString("password.min_length"), MIN_PASSWORD_LENGTH));
        } else if(!StringUtils.equals(newPass.getText(), newPass2.getText())) {
            error.setText(CommonStrings.getString("register.validate.pass"));
        } else {
            // Clears any old error before the request starts.
            error.setText(null);
            changeTask.restart();
        }
    }

    private Service<MementoResultBase> changeTask = new Service<MementoResultBase>() {
        @Override
        protected Task<MementoResultBase> createTask() {
            return new Task<MementoResultBase>() {
                @Override
                protected MementoResultBase call() throws Exception {
                    MementoResultBase res = MementoAPI.GET.changePassword(currentPass.getText(), newPass.getText());
                    // Only a 200 response triggers the new sign-in and the removal of the saved
                    // credentials.
                    if(res.getResponseCode() == 200) {
                        MementoAPI.GET.auth(MementoAPI.GET.getUserName(), newPass.getText());
                        Database.DB.mainOptionsString().remove("pass");
                        Database.DB.mainOptionsString().remove("save_pass");
                        Database.DB.commit();
                    }
                    return res;
                }
            };
        }
    };

    public Service<MementoResultBase> getChangeTask() {
        return changeTask;
    }

    /**
     * Shows the exception message first, and a request failure with code 503 replaces it with the
     * account.change_password.wrong string.
     */
    public void showError(Throwable exception) {
        error.setText(exception.getMessage());
        if(exception instanceof MementoAPI.MementoRequestException) {
            int code = ((MementoAPI.MementoRequestException)exception).getResponseCode();
            if(code == 503) {
                error.setText(CommonStrings.getString("account.change_password.wrong"));
            }
        }
    }
}
