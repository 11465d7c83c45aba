/*
 * Backs a dialog that looks up a library by a typed URL through a background
 * FindLibraryByURLService and passes the found descriptor to a callback. FXML calls initialize to
 * wire the bindings, and init must supply the callback before search runs, because success hands
 * the service's value to it. A failed lookup fills the not-found label, which then shows itself
 * and resizes the window. While that label shows or the service runs, getDisableOK is true, which
 * the dialog can use to disable its OK button.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.FindLibraryByURLService;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class OpenLibraryByURLDialogController extends VBox implements Initializable {
    public TextField url;
    public ProgressIndicator progress;
    public Label notFoundLabel;
    public Label urlLabel;
    private FindLibraryByURLService findService = new FindLibraryByURLService();
    private Consumer<LibraryDescriptor3> findListener;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progress.visibleProperty().bind(findService.runningProperty());
        urlLabel.visibleProperty().bind(progress.visibleProperty().not());

        findService.setOnSucceeded(event -> findListener.accept(findService.getValue()));
        findService.setOnFailed(this::onFailFind);

        notFoundLabel.visibleProperty().bind(notFoundLabel.textProperty().isNotEmpty());
        // The window fits the line, so the buttons stay in sight.
        notFoundLabel.textProperty().addListener((observable, oldValue, newValue) -> notFoundLabel.getScene().getWindow().sizeToScene());
        // Editing the URL clears any not-found text, which hides the label and lets OK be enabled
        // again.
        url.textProperty().addListener((observable, oldValue, newValue) -> notFoundLabel.setText(null));
    }

    public void init(Consumer<LibraryDescriptor3> findListener) {
        this.findListener = findListener;
    }

    private void onFailFind(WorkerStateEvent workerStateEvent) {
        notFoundLabel.setText(CommonStrings.getString("library.open_by_url.not_found"));
    }

    public BooleanBinding getDisableOK() {
        return Bindings.or(findService.runningProperty(), notFoundLabel.visibleProperty());
    }

    public void search() {
        notFoundLabel.setText(null);
        // restart cancels any lookup still running and starts a new one with the current text.
        findService.setUrl(url.getText()).restart();
    }

}
