/*
 * Builds a one-page edit form for a link's attribute fields and writes the edits back into the
 * caller's field objects. init must be called first. It sets the layout builder that getAttributes
 * uses and the field builder whose validator drives createSaveButtonDisabled.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

/**
 * Edits the attributes of one link between entries. The attribute fields are shown on one page in
 * the normal entry edit layout.
 */
public class LinkAttributesDialogController extends AnchorPane {
    public StackPane attributesLayout;

    /**
     * The caller's list, kept so getAttributes can fill in the same field objects and return it.
     */
    private List<EntryField> attrFields;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Kept past init because its validator result is what createSaveButtonDisabled binds to.
     */
    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;

    public void init(LocalLibrary library, List<EntryField> attrFields) {
        this.attrFields = attrFields;

        EntryPages pages = new EntryPages();
        // One page listing each attribute's template number in list order, so every attribute is
        // shown.
        pages.addPage(EntryPages.createDefaultPage(attrFields.stream()
                .map(EntryField::getTemplate).map(FieldTemplate::getNumber).collect(Collectors.toList())));
        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder, "");
        // Attributes are edited as plain values, so the library's calculated fields are turned
        // off.
        entryLayoutBuilder.setEnableAutoCalc(false);
        // The fields are wrapped in a temporary entry for this library only because the layout
        // builder builds from an entry.
        attributesLayout.getChildren().setAll(entryLayoutBuilder.build(Entry.create(attrFields, library.getUuid())));
    }

    /**
     * True while a required attribute is not filled in. Only valid after init.
     */
    public BooleanBinding createSaveButtonDisabled() {
        // The negation stays live, so a save button bound to it enables as soon as the validator
        // passes.
        return fieldBuilder.getValidatorResultValue().not();
    }

    /**
     * Copies the edited values into the attribute fields and returns them.
     */
    public Collection<EntryField> getAttributes() {
        // An attribute with no editor node keeps its earlier value.
        attrFields.forEach(f -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        });
        return attrFields;
    }
}
