/*
 * Pop-over that takes a URL and passes it to the caller's callback, showing progress in place of
 * the OK button while the given Service runs and showing the service's exception message when it
 * fails.
 */
package com.ixvara.mementofx.controllers;

import java.util.function.Consumer;

import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AddURLPopOverController extends VBox {

	public ProgressIndicator progress;
	public TextField repositoryURL;
	public Label errorMessageLabel;
	public Button okButton;

	public Label label;

	private Consumer<String> findCallback;

	public void init(String labelText, Consumer<String> callback, Service service) {
		label.setText(labelText);
		this.findCallback = callback;
		progress.visibleProperty().bind(service.runningProperty());
		okButton.visibleProperty().bind(service.runningProperty().not());

		service.setOnFailed(event -> errorMessageLabel.setText(service.getException().getMessage()));
	}

	public void onOk(ActionEvent event) {
		// The old error is cleared before each new attempt, so only a fresh failure is shown.
		errorMessageLabel.setText("");
		findCallback.accept(repositoryURL.getText());
	}

	public void setError(String errorText) {
		errorMessageLabel.setText(errorText);
	}
}
