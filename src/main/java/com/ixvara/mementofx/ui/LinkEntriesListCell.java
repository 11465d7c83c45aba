/*
 * List cell for linked entries that reuses the regular entry cell and adds the linked entry's
 * attribute values under its titles. The values come from a callback, and each one is optionally
 * prefixed with the field's title.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.BooleanFieldController;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

/**
 * adds secondary titles if exists in entry by template settings
 */
public class LinkEntriesListCell extends EntriesListCell {

    /**
     * Gives the attribute fields to show for each entry; called on every non-null update.
     */
    Callback<Entry, List<EntryField>> attributesSource;

    public LinkEntriesListCell(ListView<Entry> listView, EntriesListCellView.VisibleOptions visibleOptions,
                               ContextMenu contextMenu, Callback<Entry, List<EntryField>> attributesSource) {

        // Favorites are always reported as false and no comment counter is passed, so linked rows
        // show neither.
        super(visibleOptions, contextMenu, entry -> false, null);
        this.attributesSource = attributesSource;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null) {
            List<EntryField> attrFields = attributesSource.call(item);
            if (attrFields.size() > 0){
                VBox attrVBox = new VBox();
                attrVBox.setId("attributes");
                ((Pane) getGraphic().lookup("#titlesLayout")).getChildren().add(attrVBox);

                for (EntryField attrField : attrFields) {

                    //do not display empty attributes
                    if (!attrField.isEmptyValue())
                        attrVBox.getChildren().add(createAttrLabel(attrField, attrField.getStringValue()));
                }
            }
        }
    }

    @NotNull
    private Label createAttrLabel(EntryField attrField, String strValue) {

        //display attribute title?
        Label label = new Label((isDisplayAttributeTitle(attrField.getTemplate()) ? (attrField.getTemplate().getTitle() + ": ") : "") + strValue);
        label.setStyle("-fx-font-size:13");
        return label;
    }

    private boolean isDisplayAttributeTitle(FieldTemplate attrTemplate) {
        // Boolean fields never get a title prefix, even when their template asks for one.
        return attrTemplate.isDisplayTitle() && !(attrTemplate.getController() instanceof BooleanFieldController);
    }
}
