/*
 * Treats an email address as a single-line string field with an email icon in the editor. The card
 * view turns the address into a link that opens a mailto: URI, and the table uses EmailTableCell
 * cells.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.EmailTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class EmailFieldController extends StringFieldAdvController{
    @Override
    public String getTitle() {
        return "field.type.email";
    }

    @Override
    public String getCode() {
        return "ft_email";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/email-16.png");
    }

    @Override
    public Node createCardView(final EntryField field, Pane pane) {
        // HyperlinkLabel makes the text inside square brackets the clickable part, so the whole
        // address becomes the link. The value is read again when clicked, so it forms the mailto:
        // URI of the current value.
        HyperlinkLabel emailLabel = new HyperlinkLabel("[" + getStringValue(field) + "]");
        emailLabel.setOnAction(event -> URIUtils.openURI("mailto:" + getStringValue(field)));
        return emailLabel;
    }

    @Override
    protected TableCell<Entry, String> createTableCell(final FieldTemplate field, StringFieldController.AutoCompletionSuggestionProvider suggestionProvider) {
        return new EmailTableCell<>();
    }

}
