/*
 * Edits a script data source: the inherited mapping of source values to fields, plus a Trigger
 * holding the script's name, code and JS libraries. The Trigger is read from the rules options
 * JSON in init. Each edit of the name, code or library list updates the Trigger and serializes it
 * back as JSON through save. onTest reads the rules, so it always sees the last saved Trigger.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.dialogs.TestScriptDataSourceDialog;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * Rules of a script data source: besides the mapping of the source's values to fields, the script
 * itself (its name, code and script libraries), kept as the rules options. Every change is saved
 * into the field's rules at once.
 */
public class EditScriptAutofillController extends EditAutofillController {
    public TextField scriptName;
    public CodeArea script;
    public ListView<String> javaScriptLibraries;

    /**
     * Serialized whole on every save, so its fields are the only state that persists.
     */
    private Trigger trigger;

    @Override
    public void init(EditLibraryFieldsController.AutofillSourceItem source, List<FieldTemplate> templates) {
        super.init(source, templates);

        String options = getSourceItem().rules.getOptionsJson();
        // Empty options, as for a new source, start from a fresh Trigger.
        trigger = CommonUtils.isEmpty(options) ? new Trigger() : new Gson().fromJson(options, Trigger.class);
        // Set on every init, so every saved Trigger carries the data source event, whatever the
        // JSON held.
        trigger.setEvent(TriggerEvents.DATA_SOURCE.name());

        scriptName.setText(trigger.getName());
        // The listener is added after setText, so loading the name does not save.
        scriptName.textProperty().addListener((observable, oldValue, newValue) -> {
            trigger.setName(newValue);
            save();
        });

        script.setParagraphGraphicFactory(LineNumberFactory.get(script));
        // Style-only changes have equal inserted and removed text. setStyleSpans itself makes such
        // changes, so without this filter highlighting would restyle itself again and again. Each
        // real edit re-highlights the whole text from offset 0.
        script.richChanges().filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText())));
        // Loaded before the text listener is added, so opening the editor does not save; it still
        // triggers the first highlighting.
        script.replaceText(trigger.getScript() == null ? "" : trigger.getScript());
        script.textProperty().addListener((observable, oldValue, newValue) -> {
            trigger.setScript(newValue);
            save();
        });

        // Items are stored as paths, but cells show only the file name.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
        javaScriptLibraries.setItems(FXCollections.observableArrayList(trigger.getJsLibs()));
    }

    private void save() {
        getSourceItem().setRulesOptions(new Gson().toJson(trigger));
    }

    public void onAddJS(ActionEvent actionEvent) {
        // The dialog starts from the current items. Its result replaces both the shown list and
        // the Trigger's copy before saving.
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent(libs -> {
            javaScriptLibraries.getItems().setAll(libs);
            trigger.setJsLibs(new ArrayList<>(libs));
            save();
        });
    }

    /**
     * Tries the script as it is saved in the rules now.
     */
    public void onTest(ActionEvent actionEvent) {
        new TestScriptDataSourceDialog(getSourceItem().rules, getSourceItem().template.getLibUUID()).show();
    }
}
