/*
 * Runs the create-account form: it checks the input locally, sends the registration through a
 * background service and shows errors inline. initialize wires the service, so the flow depends on
 * it running first. A successful run hands the entered username and password to the callback,
 * which must be set by then. A failed run maps the server's error code to a localized message. The
 * dialog owner enables its OK button from getDisableOK and calls register.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.CreateAccountService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class CreateAccountDialogController extends StackPane implements Initializable {

	public TextField username;
	public TextField pass;
	public TextField pass2;
	public TextField email;
    public ProgressIndicator progress;
	public VBox registerLayout;
	public Label error;
	public TextField fullname;

	private Consumer<Pair<String, String>> registerCallback;

	/**
	 * Passed to the service as-is with each registration request.
	 */
	private boolean slave;

    private CreateAccountService createAccountService = new CreateAccountService();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
        createAccountService.setOnFailed(this::onFail);
        // Calls the callback without a null check, so setRegisterCallback must be called before a
        // registration can succeed.
        createAccountService.setOnSucceeded(event -> {
            registerCallback.accept(getAuthPair());
        });

        progress.visibleProperty().bind(createAccountService.runningProperty());
        // The form and the spinner swap places, so the form is hidden only while the request runs.
        registerLayout.visibleProperty().bind(progress.visibleProperty().not());

		// Lowercases typed or pasted email text as it is entered.
		email.setTextFormatter(new TextFormatter<>(change -> {
			change.setText(change.getText().toLowerCase());
			return change;
		}));

		error.visibleProperty().bind(error.textProperty().isNotEmpty());
		error.managedProperty().bind(error.visibleProperty());
		error.textProperty().addListener((observable, oldValue, newValue) -> {
			// Resizes the window to fit when an error appears, disappears or changes length.
			error.getScene().getWindow().sizeToScene();
		});
	}

	public CreateAccountDialogController setSlave(boolean b) {
		slave = b;
		return this;
	}

	public void setRegisterCallback(Consumer<Pair<String, String>> registerCallback) {
		this.registerCallback = registerCallback;
	}

	public Pair<String, String>getAuthPair() {
		return new Pair<>(username.getText(), pass.getText());
	}

    private void onFail(WorkerStateEvent workerStateEvent) {
        Throwable exception = createAccountService.getException();
        if (exception instanceof MementoAPI.MementoRequestException) {
            String e = ((MementoAPI.MementoRequestException)exception).getErrorMessage();
            // Server errors become the key "register.fail." followed by the error message. Any
            // other exception shows its own localized message.
            error.setText(CommonStrings.getString("register.fail." + e));
        } else {
            error.setText(exception.getLocalizedMessage());
        }
    }

	/**
	 * True while any of the four required fields is empty or a request is running. The full name
	 * field is optional.
	 */
	public BooleanBinding getDisableOK() {
		return Bindings.or(Bindings.or(Bindings.or(Bindings.or(
				username.textProperty().isEmpty(),
				pass.textProperty().isEmpty()),
				pass2.textProperty().isEmpty()),
				email.textProperty().isEmpty()),
				createAccountService.runningProperty());
	}

	public void register() {
		if (validate()) {
            // restart lets the form be submitted again after a failed run. The email is trimmed,
            // and a blank full name is sent as null.
            createAccountService.set(username.getText(), pass.getText(), StringUtils.trim(email.getText()), slave, StringUtils.trimToNull(fullname.getText())).restart();
		}
	}

	/**
	 * Checks run in this order, and only the first failure is shown: passwords must match, then
	 * the username, then the email.
	 */
	private boolean validate() {
		if (!pass.getText().equals(pass2.getText())) {
			error.setText(CommonStrings.getString("register.validate.pass"));
			return false;
		}
		if (!validateUsername(username.getText())) {
			error.setText(CommonStrings.getString("register.validate.username"));
			return false;
		}
		if (!TextUtils.validateEmail(email.getText())) {
			error.setText(CommonStrings.getString("register.validate.email"));
			return false;
		}
		return true;
	}

	/**
	 * Accepts only Unicode letters and digits, so "anna_1" fails and "anna1" passes. An empty
	 * string passes here, but an empty username already keeps OK disabled.
	 */
	public static boolean validateUsername(String text) {
		for (int i=0;i<text.length();i++) {
			if (!Character.isLetterOrDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public void onOpenTermsOfService(ActionEvent actionEvent) {
		URIUtils.openURI("https://app-vendor.example/#terms");
	}

	public void onOpenPrivacyPolicy(ActionEvent actionEvent) {
		URIUtils.openURI("https://app-vendor.example/#privacy_policy");
	}
}
