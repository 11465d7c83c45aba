/*
 * Shows and edits the list of JavaScript libraries attached to a script field. init fills the list
 * from the field template's calc options, displays each entry through a file-name converter, and
 * hands the list to the saver after every change. Adding goes through a selection dialog that
 * replaces the whole list, and refreshing re-downloads each entry that starts with http.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.VBox;

public class JavaScriptFieldLibrariesController extends VBox {
    public ListView<String> javaScriptLibraries;

    public JavaScriptFieldLibrariesController() {
    }

    public void init(FieldTemplate template, Consumer<List<String>> saver) {
        // The libraries are copied into a new observable list, so the list view edits its own copy
        // and changes reach the field only through the saver.
        javaScriptLibraries.setItems(FXCollections.observableArrayList(getCalcOptions(template).getLibs()));
        // Cells display the value converted by FilenameUtils::getName, while the stored string
        // stays the full entry.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
        // The saver receives the live observable list rather than a copy, and one setAll from
        // onAddJS reports as one change.
        javaScriptLibraries.getItems().addListener((ListChangeListener<String>) c -> {
            saver.accept(javaScriptLibraries.getItems());
        });
    }

    private CalcOptions getCalcOptions(FieldTemplate template) {
        // Assumes the template's controller is a ScriptFieldControllerBase; any other controller
        // makes the cast throw ClassCastException.
        ScriptFieldControllerBase fieldController = (ScriptFieldControllerBase) template.getController();
        return fieldController.getCalcOptions(template);
    }

    public void onAddJS(ActionEvent actionEvent) {
        // The dialog starts from the current entries; closing it without a result yields an empty
        // Optional and keeps the list as is.
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent(libs ->
                javaScriptLibraries.getItems().setAll(libs));
    }

    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();
        // The "http" prefix also matches https entries; local paths are not refreshed.
        javaScriptLibraries.getItems().stream().filter(l -> l.startsWith("http")).forEach(l ->
            scriptDownloader.refresh(l));
    }
}
