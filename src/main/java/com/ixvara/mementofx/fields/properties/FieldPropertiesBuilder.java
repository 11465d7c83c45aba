/*
 * Collects property sheet items for a field template and lays them out in an accordion. Each add
 * call appends one item in call order. The typed helpers take the item's start value from a
 * template getter and use the matching setter as its saver, so each edit is written straight back
 * to the template. setupAccordion asks the template's controller for these items, shows them in
 * one pane, then adds any extra panes the controller offers.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.IFieldPropertiesEx;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;

public class FieldPropertiesBuilder {
    private List<PropertySheet.Item> items = new ArrayList<>();

    /**
     * The saver runs on each later change of the value, not for this initial one.
     */
    public <T> FieldPropertiesBuilder add(String key, Class<T> clazz, T value, Consumer<T> saver) {
        FieldPropertyItem item = new FieldPropertyItem(key, clazz, value, saver);
        items.add(item);
        return this;
    }

    public FieldPropertiesBuilder addHint(FieldTemplate template) {
        return add("hint", String.class, template.getHint(), template::setHint);
    }

    public FieldPropertiesBuilder addRequired(FieldTemplate template) {
        return add("required", Boolean.class, template.isRequired(), template::setRequired);
    }

    public FieldPropertiesBuilder addUnique(FieldTemplate template) {
        return add("unique", Boolean.class, template.isUnique(), template::setUnique);
    }

    public FieldPropertiesBuilder addReadonly(FieldTemplate template) {
        return add("readonly", Boolean.class, template.isReadonly(), template::setReadonly);
    }

    /**
     * Requires the template's controller to implement IFieldListEditable; otherwise the cast
     * throws when this method runs.
     */
    public FieldPropertiesBuilder addEditInList(FieldTemplate template) {
        return add("edit_in_list", Boolean.class,
                ((IFieldListEditable)template.getController()).isEditInList(template),
                b -> ((IFieldListEditable)template.getController()).saveEditInList(template, b));
    }

    public FieldPropertiesBuilder add(PropertySheet.Item item) {
        items.add(item);
        return this;
    }
    /**
     * Returns the builder's own list, not a copy, so items added afterwards appear in it too.
     */
    public List<PropertySheet.Item> build() {
        return items;
    }

    /**
     * The standard pane is added and expanded only when the controller returns at least one item.
     * Extra panes come from a chain of IFieldPropertiesEx objects followed through
     * nextFieldPropertiesEx until it returns null, so the chain must end. An accordion expands one
     * pane at a time, so the last pane that asks to be expanded ends up open.
     */
    public static void setupAccordion(FieldTemplate template, Accordion accordion,
                                                         ILibraryFieldsGetter fieldsGetter) {
        List<PropertySheet.Item> fieldProperties = template.getController().getFieldProperties(template, fieldsGetter);
        if (fieldProperties.size() > 0) {
            PropertySheet propertySheet = new PropertySheet(FXCollections.observableArrayList(fieldProperties));
            propertySheet.setSearchBoxVisible(false);
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

            TitledPane fieldPropertiesPane = new TitledPane(CommonStrings.getString("field.properties"), new VBox(propertySheet));
            fieldPropertiesPane.setAnimated(false);
            accordion.getPanes().add(fieldPropertiesPane);
            accordion.setExpandedPane(fieldPropertiesPane);
        }

        if (template.getController() instanceof IFieldPropertiesEx) {
            IFieldPropertiesEx propertiesEx = (IFieldPropertiesEx) template.getController();
            TitledPane propertiesExPane = addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);
            if (propertiesEx.isExpandedExNode()) {
                accordion.setExpandedPane(propertiesExPane);
            }

            while (propertiesEx.nextFieldPropertiesEx() != null) {
                propertiesEx = propertiesEx.nextFieldPropertiesEx();
                addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);
            }
        }
    }

    private static TitledPane addPropertiesExPane(FieldTemplate template, Accordion accordion,
                                                  ILibraryFieldsGetter fieldsGetter, IFieldPropertiesEx propertiesEx) {
        TitledPane fieldPropertiesExPane = new TitledPane(CommonStrings.getString(propertiesEx.getPropertiesExTitle()),
                propertiesEx.createPropertiesExNode(template, fieldsGetter));
        fieldPropertiesExPane.setAnimated(false);
        accordion.getPanes().add(fieldPropertiesExPane);
        if (propertiesEx.isExpandedExNode()) {
            accordion.setExpandedPane(fieldPropertiesExPane);
        }
        return fieldPropertiesExPane;
    }
}
