/*
 * Dialog controller for one script argument. init shows its title and builds the property
 * accordion with this controller as the field source. getArgument copies the edited title into the
 * same template object and returns it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class EditScriptArgumentDialogController extends VBox implements ILibraryFieldsGetter {

    public TextField title;
    public Accordion propertiesAccordion;
    public Label titleLabel;

    private FieldTemplate argument;

    public void init(FieldTemplate argument) {
        this.argument = argument;
        title.setText(argument.getTitle());
        FieldPropertiesBuilder.setupAccordion(argument, propertiesAccordion, this);
    }

    public FieldTemplate getArgument() {
        argument.setTitle(title.getText());
        return argument;
    }

    /**
     * Gives the properties builder no fields and marks them as not library fields.
     */
    @Override
    public List<FieldTemplate> getFields() {
        return Collections.emptyList();
    }

    @Override
    public boolean isLibraryFields() {
        return false;
    }
}
