/*
 * Builds an editable form for a prefilled entry and reads its values back. init binds the name
 * field both ways to the model. It then makes a temporary Entry from the library's fields that
 * support prefill, using stored content where present and defaults otherwise, and lays it out with
 * the library's entry pages. getContent writes each field's on-screen edit back into its field and
 * returns content keyed by template uuid. init must run before getContent.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class EditPrefillEntryController extends AnchorPane {

    public TextField prefillName;
    public StackPane editPrefillLayout;

    private Collection<EntryField> fields;

    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;
    private EntryLayoutBuilder entryLayoutBuilder;

    public EditPrefillEntryController() {
    }

    public void init(LocalLibrary library, PrefilledEntriesController.PrefillEntryModel entry) {
        prefillName.textProperty().bindBidirectional(entry.nameProperty());
        Map<String, FieldContent> content = entry.getContent();

        // Fields without prefill support are left out here, so getContent never returns them.
        Entry tempEntry = Entry.create(
                ModelUtils.getFields(library.getUuid()).stream().
                        filter(t -> t.getController().isSupportPrefill()).
                                map(t -> content.containsKey(t.getUuid()) ?
                                        new EntryField(t, content.get(t.getUuid())) : EntryField.createDefault(t)).
                        collect(Collectors.toList()), library.getUuid());


        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder, "");
        // Auto calculation is off, so the prefill keeps what the user enters.
        entryLayoutBuilder.setEnableAutoCalc(false);
        editPrefillLayout.getChildren().setAll(entryLayoutBuilder.build(tempEntry));
        this.fields = tempEntry.getFields();
    }

    public Map<String, FieldContent> getContent() {
        fields.forEach(f -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            // A field with no node on screen keeps the content it had in init.
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        });
        // Collectors.toMap throws IllegalStateException if two fields share a template uuid.
        return fields.stream().collect(Collectors.toMap(f -> f.getTemplate().getUuid(), EntryField::getContent));
    }

}
