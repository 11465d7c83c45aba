/*
 * Builds a one-page edit form over a temporary entry's fields and, when asked, writes the edited
 * values back into those same fields. init must come first. It keeps the entry and the layout
 * builder that getArguments needs to find each field's editor node.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

/**
 * Edits the arguments of an action script before it runs. The arguments are the fields of a
 * temporary entry, shown on one page in the normal entry edit layout.
 */
public class ActionArgumentsDialogController extends AnchorPane {
    public StackPane argumentsLayout;

    private Entry entry;
    private EntryLayoutBuilder entryLayoutBuilder;

    /**
     * Must run before getArguments, which reads both fields set here.
     */
    public void init(LocalLibrary library, Entry entry) {
        this.entry = entry;
        Collection<EntryField> fields = entry.getFields();

        // The page lists each field's template number in the order getFields returns them, so the
        // form shows every argument in that order.
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(fields.stream()
                .map(EntryField::getTemplate).map(FieldTemplate::getNumber).collect(Collectors.toList())));
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, new EntryLayoutBuilder.EditEntryFieldBuilder(), "");
        // Arguments are plain values; the library's calculated fields are not part of them.
        entryLayoutBuilder.setEnableAutoCalc(false);
        // setAll swaps out whatever layout was there before, so calling init again shows only the
        // new entry.
        argumentsLayout.getChildren().setAll(entryLayoutBuilder.build(entry));
    }

    /**
     * Copies the edited values into the argument fields and returns them.
     */
    public Collection<EntryField> getArguments() {
        // The values are written into the entry's own field objects, not copies, so the entry
        // passed to init holds them too.
        Collection<EntryField> fields = entry.getFields();
        fields.forEach(f -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            // A field with no editor node keeps the value it already had.
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        });
        return fields;
    }
}
