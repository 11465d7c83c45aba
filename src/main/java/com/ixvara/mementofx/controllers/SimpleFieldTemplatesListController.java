/*
 * Manages an editable list of field templates. A menu offers one add item per supported type, a
 * double-click opens an edit dialog, and buttons delete or move the selected entry. New templates
 * come from the builder callback given to init and get the next free number, while edits work on a
 * JSON copy that replaces the original only on OK. Dialog titles and the delete message are string
 * keys that chainable setters can change, and an optional customizer adjusts each dialog's
 * controller before it is shown.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.EditScriptArgumentDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.ui.SimpleFieldTemplateListCell;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class SimpleFieldTemplatesListController extends VBox {
    public ListView<FieldTemplate> templateListView;
    public Button deleteArgumentButton;
    public Button upArgumentButton;
    public Button downArgumentButton;
    public MenuButton addArgumentButton;

    /**
     * Supplies a fresh template for the chosen type and is set only by init, so adding relies on
     * init having run.
     */
    private Callback<FieldControllerBase, FieldTemplate> fieldTemplateBuilder;
    private Consumer<EditScriptArgumentDialogController> dialogCustomizer;
    /**
     * Resource keys looked up through CommonStrings; the delete message is formatted with the
     * template title as its argument.
     */
    private String deleteConfirmationMessageId = "arguments.delete.confirmation";
    private String editDialogTitleId = "argument.edit";
    private String createDialogTitleId = "argument.add";

    private LocalLibrary library;

    public void init(FieldControllerBase[] supportedTypes, Callback<FieldControllerBase, FieldTemplate> fieldTemplateBuilder) {
        this.fieldTemplateBuilder = fieldTemplateBuilder;

        templateListView.setCellFactory(listView -> new SimpleFieldTemplateListCell());
        // Delete is enabled only while an item is selected, so onDeleteArgument runs with a
        // selection.
        deleteArgumentButton.disableProperty().bind(Bindings.isNull(templateListView.getSelectionModel().selectedItemProperty()));
        BindingUtils.bindingMoveButtonsToList(upArgumentButton, downArgumentButton, templateListView);
        templateListView.setOnMouseClicked(event -> {
            // A double-click edits only when a row is selected.
            if (event.getClickCount() == 2 && templateListView.getSelectionModel().getSelectedItem() != null) {
                onEditArgument(templateListView.getSelectionModel().getSelectedItem());
            }
        });
        // Each supported type gets a menu item labelled by its title key, and choosing it adds a
        // template of that type.
        addArgumentButton.getItems().addAll(Arrays.stream(supportedTypes).map(type -> {
            MenuItem menuItem = new MenuItem(CommonStrings.getString(type.getTitle()));
            menuItem.setOnAction(event -> onAddArgument(type));
            return menuItem;
        }).collect(Collectors.toList()));
    }

    public ListView<FieldTemplate> getTemplateListView() { return templateListView; }
    public void onEditArgument(FieldTemplate argument) {
        // The dialog edits a copy made by serializing to JSON and parsing it back, so cancelling
        // leaves the listed template unchanged.
        EditScriptArgumentDialog editScriptArgumentDialog = new EditScriptArgumentDialog(FieldTemplate.create(ModelUtils.gson, argument.toJson()));
        editScriptArgumentDialog.setTitle(CommonStrings.getString(editDialogTitleId));
        if (dialogCustomizer != null) dialogCustomizer.accept(editScriptArgumentDialog.getController());
        editScriptArgumentDialog.showAndWait().ifPresent(newTemplate -> {
            // On OK the result replaces the original at the original's current index.
            FieldTemplate template = templateListView.getItems().set(templateListView.getItems().indexOf(argument), newTemplate);
        });
    }

    public void onAddArgument(FieldControllerBase type) {
        FieldTemplate template = fieldTemplateBuilder.call(type);
        // The number is one more than the highest one present: numbers 1, 4 and 2 give 5, and an
        // empty list gives 1. Gaps left by deletes are not reused.
        template.setNumber(templateListView.getItems().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
        EditScriptArgumentDialog dialog = new EditScriptArgumentDialog(template);
        dialog.setTitle(CommonStrings.getString(createDialogTitleId));
        if (dialogCustomizer != null) dialogCustomizer.accept(dialog.getController());
        dialog.showAndWait().ifPresent(argument -> {
            templateListView.getItems().add(argument);
        });
    }

    public void onDeleteArgument(ActionEvent actionEvent) {
        FieldTemplate selectedItem = templateListView.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        // The confirmation text is the configured message with the selected template's title
        // filled in.
        alert.setContentText(String.format(CommonStrings.getString(deleteConfirmationMessageId), selectedItem.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            templateListView.getItems().remove(selectedItem);
        }
    }

    public SimpleFieldTemplatesListController setDeleteConfirmationMessageId(String deleteConfirmationMessageId) {
        this.deleteConfirmationMessageId = deleteConfirmationMessageId;
        return this;
    }

    public SimpleFieldTemplatesListController setEditDialogTitleId(String editDialogTitleId) {
        this.editDialogTitleId = editDialogTitleId;
        return this;
    }

    public SimpleFieldTemplatesListController setCreateDialogTitleId(String createDialogTitleId) {
        this.createDialogTitleId = createDialogTitleId;
        // Also relabels the add button and its tooltip, so both must already exist when this is
        // called.
        this.addArgumentButton.getTooltip().setText(CommonStrings.getString(createDialogTitleId));
        this.addArgumentButton.setText(CommonStrings.getString(createDialogTitleId));
        return this;
    }

    public SimpleFieldTemplatesListController setDialogCustomizer(Consumer<EditScriptArgumentDialogController> dialogCustomizer) {
        this.dialogCustomizer = dialogCustomizer;
        return this;
    }
}
