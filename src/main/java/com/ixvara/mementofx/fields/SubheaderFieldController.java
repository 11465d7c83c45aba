/*
 * Controller for a heading field that only structures the card. It returns no value and is never
 * empty. It is never sorted or grouped, and it compares equal to every other heading. It offers no
 * unique, readonly or prefill options. Its card view is a titled pane whose empty VBox the card
 * fills with the fields that follow.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A section heading of the entry card. It holds no value: its node is a titled pane, named by the
 * field title, and the card puts the fields that follow it, up to the next heading, into the
 * pane's content.
 */
public class SubheaderFieldController extends FieldControllerBase {

    @Override
    public String getTitle() {
        return "field.type.subheader";
    }

    @Override
    public String getCode() {
        return "ft_subheader";
    }

    @Override
    public String getStringValue(EntryField field) {
        return null;
    }

    /**
     * Never empty, so the heading is shown on the card too.
     */
    @Override
    public boolean isEmptyValue(EntryField field) {
        return false;
    }

    /**
     * The pane's content must stay a Pane: the card adds the following fields to it.
     */
    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // 10 is the vertical spacing between the fields placed inside.
        VBox content = new VBox(10);
        TitledPane titledPane = new TitledPane(field.getTemplate().getTitle(), content);
        // Without animation, expanding or collapsing shows or hides the fields at once.
        titledPane.setAnimated(false);
        // Lets the pane stretch across the card instead of staying at its preferred width.
        titledPane.setMaxWidth(Double.MAX_VALUE);
        return titledPane;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        // The pane shows the title itself, so no separate title is drawn.
        return FieldTitlePosition.NONE;
    }

    @Override
    public int compare(EntryField o1, EntryField o2) {
        // Every heading compares equal, as none holds a value.
        return 0;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean isCanHaveValue() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public boolean isSupportPrefill() {
        return false;
    }
}
