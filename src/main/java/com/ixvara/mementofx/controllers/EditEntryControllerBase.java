/*
 * Hosts the edit form for a single entry inside an AnchorPane. init stores the library and entry,
 * creates a field builder and a layout builder, renders the layout into entryContainer, ties the
 * save button to the field builder's validation result and subscribes to the application event
 * bus. Subclasses can override the create methods to change the field builder, the layout builder
 * or the save rule. init must run after the FXML fields are injected, because it uses saveButton
 * and entryContainer.
 */
package com.ixvara.mementofx.controllers;

import com.jfoenix.controls.JFXProgressBar;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

import org.jetbrains.annotations.NotNull;

public class EditEntryControllerBase extends AnchorPane {

    @FXML Button saveButton;
    @FXML AnchorPane entryContainer;
    @FXML StackPane entryContainerRoot;
    @FXML JFXProgressBar progressBar;

    protected EntryLayoutBuilder entryLayoutBuilder;
    protected LocalLibrary library;
    private Entry entry;
    private RelationTriggersHelper relationTriggersHelper;


    /**
     * Order matters here. entryLayoutBuilder must be assigned before buildLayout runs, because
     * buildLayout reads it. The save binding uses the same fieldBuilder the layout builder was
     * given. The builder is returned so the caller can work with the built fields.
     */
    public EntryLayoutBuilder init(LocalLibrary library, final Entry entry) {
        this.entry = entry;
        this.library = library;
        EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = createFieldBuilder();

        this.entryLayoutBuilder = createEntryLayoutBuilder(library, entry, fieldBuilder);

        buildLayout(entry);

        saveButton.disableProperty().bind(createSaveButtonDisabled(fieldBuilder));

        // Subscribing last means onChangeEntryEvent only runs once entry and entryLayoutBuilder
        // are set.
        MementoApp.app.getEventBus().subscribe(this);

        return entryLayoutBuilder;
    }

    @NotNull
    protected EntryLayoutBuilder.EditEntryFieldBuilder createFieldBuilder() {
        return new EntryLayoutBuilder.EditEntryFieldBuilder();
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
    }


    /**
     * Save stays disabled while the validator result is false and becomes enabled once it turns
     * true.
     */
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }

    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // The callback reruns buildLayout for the same entry, so the builder can ask for a redraw.
        return new EntryLayoutBuilder(library, fieldBuilder, () -> buildLayout(entry), "edit_entry_layout_type");
    }

    public void buildLayout(Entry entry) {
        Node firstColumn = entryLayoutBuilder.build(entry);
        // A null result leaves the previous content in place instead of clearing it.
        if (firstColumn != null) {
            entryContainer.getChildren().setAll(firstColumn);
        }
    }

    public void onClickCancel(ActionEvent actionEvent) {
        close();
    }

    protected void close() {
        // The window is reached through entryContainer's scene, so this only works while the pane
        // is shown in a Stage.
        Stage stage = (Stage) entryContainer.getScene().getWindow();
        stage.close();
    }
}
