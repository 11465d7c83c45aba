/*
 * Edits the calculation options of a script-driven field: its expression text and result type.
 * Each change is passed to a caller-supplied saver, and the script is then re-run on a chosen
 * preview entry. initialize wires the result-type choices and the two buttons. setScriptOptions
 * must follow it to load the template's options, attach the change listeners and build the
 * insert-field menu. Subclasses decide which library fields can be inserted and how a field
 * reference is written into the script.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.PutCalcFunctionDialog;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

abstract public class ScriptFieldPropertiesControllerBase extends VBox implements Initializable {
    public TextArea scriptArea;
    public MenuButton addFieldButton;
    public Button addFunctionButton;
    public Button selectPreviewButton;
    public ChoiceBox<Integer> resultType;
    public Label preview;

    private FieldTemplate template;

    private ObjectProperty<Entry> previewEntry = new SimpleObjectProperty<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The result type is an integer code from 0 through 4, shown through the string keyed
        // "field.calc.result." plus the code; for example, 3 displays the string for
        // "field.calc.result.3".
        resultType.setItems(FXCollections.observableArrayList(IntStream.range(0, 5).boxed().collect(Collectors.toList())));
        resultType.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("field.calc.result." + o.intValue())));
        selectPreviewButton.setOnAction(event -> onSelectPreviewEntry(event));
        addFunctionButton.setOnAction(event -> onAddFunction(event));
    }

    public void setScriptOptions(FieldTemplate template, Consumer<CalcOptions> saver, ILibraryFieldsGetter fieldsGetter) {
        this.template = template;

        // The options come from the template's controller, which must be a
        // ScriptFieldControllerBase or the cast in getScriptOptions throws.
        CalcOptions options = getScriptOptions(template);

        // The text is set before the listener is attached, so loading the stored expression
        // triggers neither a save nor a preview.
        scriptArea.setText(options.getExpression());
        scriptArea.textProperty().addListener((observable, oldValue, newValue) -> {
            // Options are fetched again on every edit instead of reusing the earlier object, and
            // only the expression is replaced before handing them to the saver.
            saver.accept(getScriptOptions(template).setExpression(newValue));
            recalcPreview(template);
        });

        // The saved code is selected before its listener is added, for the same reason as the
        // expression above.
        resultType.getSelectionModel().select(Integer.valueOf(options.getResultType()));
        resultType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->  {
            saver.accept(getScriptOptions(template).setResultType(newValue));
            recalcPreview(template);
        });

        // setAll replaces the menu items, so a repeated call rebuilds the menu instead of
        // appending to it.
        addFieldButton.getItems().setAll(fieldsGetter.getFields().stream()
                .filter(fieldVariableFilter())
                .map(t -> {
                    MenuItem menuItem = new MenuItem(t.getTitle());
                    menuItem.setOnAction(event -> {
                        String variable = getVariableSyntax(t);
                        // replaceSelection inserts at the caret or overwrites the selected text;
                        // that edit fires the text listener, so a save and a preview follow.
                        scriptArea.replaceSelection(variable);
                    });

                    return menuItem;
                }).collect(Collectors.toList()));
    }

    /**
     * Chooses which of the library's fields are offered in the insert-field menu.
     */
    abstract protected Predicate<FieldTemplate> fieldVariableFilter();

    /**
     * Returns the text inserted into the script to reference the given field.
     */
    abstract protected String getVariableSyntax(FieldTemplate t);

    private void recalcPreview(FieldTemplate template) {
        // Nothing is previewed until an entry has been picked through onSelectPreviewEntry.
        if (previewEntry.get() == null) return;

        // The evaluator runs against the preview entry, and its result is then read back from that
        // entry's field carrying the template's number.
        IScriptEvaluator evaluator = ((ScriptFieldControllerBase)template.getController()).createEvaluator(template);
        evaluator.evaluate(previewEntry.get());

        preview.setText(previewEntry.get().getField(template.getNumber()).getStringValue());
    }

    private CalcOptions getScriptOptions(FieldTemplate template) {
        return ((ScriptFieldControllerBase)template.getController()).getCalcOptions(template);
    }

    public void onAddFunction(ActionEvent actionEvent) {
        Optional<String> function = new PutCalcFunctionDialog().showAndWait();
        if (function.isPresent()) {
            scriptArea.replaceSelection(function.get());
        }
    }

    public void onSelectPreviewEntry(ActionEvent actionEvent) {
        // Lets the user pick entries from the template's library; only the first picked entry is
        // used.
        List<Entry> entries = MementoApp.app.openSelectEntry(template.getLibUUID(), actionEvent);
        if (entries != null && entries.size() > 0) {
            previewEntry.set(entries.get(0));
            // Adds a default field for this template to the picked entry, so recalcPreview finds a
            // field with the template's number to read.
            previewEntry.get().putField(EntryField.createDefault(template));
            recalcPreview(template);
        }
    }
}
