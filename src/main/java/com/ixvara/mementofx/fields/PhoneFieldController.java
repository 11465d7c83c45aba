/*
 * Single-line string field presented as a phone number. The edit control shows a phone icon, and
 * the card view is a hyperlink that opens a tel: URI built from the stored value. Tables use
 * PhoneTableCell instead of the inherited cell.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.PhoneTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class PhoneFieldController extends StringFieldAdvController {

    @Override
    public String getTitle() {
        return "field.type.phone";
    }

    @Override
    public String getCode() {
        return "ft_phone";
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/phone-16.png");
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane maxSizePane) {
        // The whole number is wrapped in brackets so HyperlinkLabel makes all of it the clickable
        // link.
        final HyperlinkLabel label = new HyperlinkLabel("[" + getStringValue(field) + "]");
        // The value is read again on each click, so the URI uses the field's value at that moment.
        label.setOnAction(event -> URIUtils.openURI("tel:" + getStringValue(field)));
        return label;
    }

    @Override
    protected TableCell<Entry, String> createTableCell(FieldTemplate field, AutoCompletionSuggestionProvider suggestionProvider) {
        // The suggestion provider is not passed on, so phone cells get no auto-completion.
        return new PhoneTableCell<>();
    }

}
