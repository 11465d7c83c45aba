/*
 * Builds the view of one entry's fields inside the FXML-injected fieldsContainer, either read-only
 * or for bulk editing. setEntry clears earlier state, keeps the sorted fields that pass the field
 * builder, the field controller's visibility check and the optional page filter, and adds each one
 * through addField. addField wraps a title node and a value node in a pane whose layout the
 * builder chooses. A subheader field sends the fields after it into its TitledPane content until
 * the next subheader, so fields must arrive in their sorted order. In bulk edit, titles become
 * check boxes whose selected properties are collected by template UUID.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ViewEntryPageController extends AnchorPane {
    public static final int TITLE_LABEL_WIDTH = 100;
    public static final int TITLE_LABEL_SPACE = 20;
    /**
     * Equals 100 + 20 = 120: the title's fixed width plus the HBox spacing, so values line up at
     * this offset when the title sits on the left.
     */
    public static final int VALUE_LABEL_LEFT_MARGIN = TITLE_LABEL_WIDTH + TITLE_LABEL_SPACE;

    @FXML
    VBox fieldsContainer;

    private EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder;
    private Entry entry;
    private boolean bulkEdit;
    /**
     * Keyed by field template UUID and filled only in bulk edit by createFieldTitleNode; setEntry
     * clears it before each rebuild.
     */
    private Map<String, BooleanProperty> bulkIncludeFields = new HashMap<>();
    /**
     * Target for the next field pane: either fieldsContainer or the content pane of the most
     * recent subheader.
     */
    private Pane currentPane;


    public ViewEntryPageController() {
    }


    /**
     * Returns template UUID to value node for every shown field; Collectors.toMap throws
     * IllegalStateException if two shown fields share a template UUID. The panes are added as a
     * side effect of the mapper, so they appear in stream order.
     */
    public Map<String, Node> setEntry(Entry entry, EntryPages.EntryPage page,  EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder, boolean bulkEdit){
        this.bulkEdit = bulkEdit;
        this.entry = entry;
        this.fieldBuilder = fieldBuilder;

        // Clearing here makes a repeated call replace the layout instead of appending to it, and
        // resetting currentPane stops a previous subheader from capturing the new fields.
        bulkIncludeFields.clear();
        fieldsContainer.getChildren().clear();
        currentPane = fieldsContainer;

        // A null page means no page filter, so every field the builder and controller accept is
        // shown.
        return entry.getSortedFields()
                    .stream()
                    .filter(field -> fieldBuilder.iBuildField(field) && field.getTemplate().getController().isVisible(field) &&
                                      (page == null || page._fieldIndexes.contains(field.getTemplate().getNumber())))
                    .collect(Collectors.toMap(f -> f.getTemplate().getUuid(), this::addField));
    }

    /**
     * Appends the related-entries block after the fields and uses the entry stored by the last
     * setEntry, so setEntry must run first.
     */
    public void addRelatedEntries(LocalLibrary library, FieldTemplate masterField, boolean multiple, EntryPages.EntryPage page){
        FXMLLoaderHelper<RelatedEntriesController> loader = new FXMLLoaderHelper<>("/views/related_entries.fxml");
        loader.getController().init(library, entry, masterField, multiple, page);
        fieldsContainer.getChildren().add(loader.getLayout());
    }

    private Node addField(EntryField field) {
        // A new subheader goes back to the top level, so subheaders never nest inside the previous
        // one.
        if (field.getTemplate().getController() instanceof SubheaderFieldController){
            currentPane = fieldsContainer; //reset current pane
        }

        Node fieldTitleLabel = createFieldTitleNode(field);
        FieldControllerBase fieldController = field.getTemplate().getController();
        Node fieldValueNode = fieldBuilder.createField(fieldController, field, currentPane);

        //entry field pane
        Pane fieldPane = createFieldPane(field, fieldTitleLabel, fieldController, fieldValueNode);

        currentPane.getChildren().add(fieldPane);
        // The value node's visibility follows its wrapper pane, so hiding the pane also hides the
        // returned node.
        fieldValueNode.visibleProperty().bind(fieldPane.visibleProperty());

        //if this field is subheader, move child elements to it, by switch current pane
        if (field.getTemplate().getController() instanceof SubheaderFieldController){
            // The cast expects the builder to return a TitledPane whose content is a Pane for
            // subheaders; anything else throws ClassCastException.
            currentPane = (Pane) ((TitledPane) fieldValueNode).getContent();
        }

        // The caller's map gets the value node, not the wrapper pane.
        return fieldValueNode;
    }

    public boolean isEmpty(){
        return fieldsContainer.getChildren().isEmpty();
    }

    /**
     * LEFT, LEFT_TOP and LEFT_CENTER put the title beside the value with a 20 px gap and differ
     * only in vertical alignment; ABOVE stacks them 5 px apart. Any other position drops the title
     * node, although in bulk edit its check box is still registered in bulkIncludeFields.
     */
    private Pane createFieldPane(EntryField field, Node fieldTitleLabel, FieldControllerBase fieldController, Node fieldValueNode) {
        switch (fieldBuilder.getTitlePosition(fieldController, field))
        {
            case LEFT:
                HBox hBox = new HBox(TITLE_LABEL_SPACE, fieldTitleLabel, fieldValueNode );
                hBox.setAlignment(Pos.BASELINE_LEFT);
                return hBox;
            case LEFT_TOP: {
                HBox topLeftHBox = new HBox(TITLE_LABEL_SPACE, fieldTitleLabel, fieldValueNode);
                topLeftHBox.setAlignment(Pos.TOP_LEFT);
                return topLeftHBox;
            }
            case LEFT_CENTER: {
                HBox centerLeftHBox = new HBox(TITLE_LABEL_SPACE, fieldTitleLabel, fieldValueNode);
                centerLeftHBox.setAlignment(Pos.CENTER_LEFT);
                return centerLeftHBox;
            }
            case ABOVE:
                return new VBox(5, fieldTitleLabel, fieldValueNode );
            default:
                return new VBox(fieldValueNode);
        }
    }

    /**
     * In bulk edit the title is a check box whose selected state marks the field for inclusion;
     * otherwise it is a wrapping label.
     */
    private Node createFieldTitleNode(EntryField field){
        Labeled fieldTitleLabel;

        if (bulkEdit){
            fieldTitleLabel = new CheckBox();
            bulkIncludeFields.put(field.getTemplate().getUuid(), ((CheckBox) fieldTitleLabel).selectedProperty());
        }
        else{
            fieldTitleLabel = new Label();
            fieldTitleLabel.setAlignment(Pos.BASELINE_LEFT);
            fieldTitleLabel.setWrapText(true);
        }

        fieldTitleLabel.setText(field.getTemplate().getTitle());
        fieldTitleLabel.setStyle("-fx-font-size:14; -fx-text-fill: #777777");

        // The required mark never appears in bulk edit. When it is shown, the surrounding HBox
        // rather than the label gets the fixed 100 px width, so label and "*" share it.
        if (fieldBuilder.isShowRequiredMark() && field.getTemplate().isRequired()  && !bulkEdit){
            Label requiredLabel = new Label("*");
            requiredLabel.setStyle("-fx-font-size:12; -fx-text-fill: #FF0000");

            HBox hBox = new HBox(5, fieldTitleLabel, requiredLabel);
            hBox.setPrefWidth(TITLE_LABEL_WIDTH);
            hBox.setMinWidth(TITLE_LABEL_WIDTH);
            return hBox;
        }
        else {
            fieldTitleLabel.setPrefWidth(TITLE_LABEL_WIDTH);
            fieldTitleLabel.setMinWidth(TITLE_LABEL_WIDTH);
            return fieldTitleLabel;
        }
    }

    /**
     * Returns the live map, which the next setEntry clears and refills.
     */
    public Map<String, BooleanProperty> getBulkIncludeFields() {
        return bulkIncludeFields;
    }
}
