/*
 * Shows a single-line text value as a hyperlink. The card view turns the stored text into a link
 * that URIUtils opens, adding an http prefix when the text has no known scheme; the edit field
 * gets a link icon and table cells use URLTableCell.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.URLTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class URLFieldController extends StringFieldAdvController {

    @Override
    public String getCode() {
        return "ft_web";
    }

    @Override
    public String getTitle() {
        return "field.type.hyperlink";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate field) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        String s = getStringValue(field);
        if(!(s.startsWith("http:") || s.startsWith("https:") || s.startsWith("ftp:")))
            s = "http://" + s;
        final String url = s;
        // HyperlinkLabel makes bracketed text a link, so the whole address becomes one clickable
        // link.
        HyperlinkLabel hyperlinkLabel = new HyperlinkLabel("[" + url + "]");
        hyperlinkLabel.setOnAction(event -> URIUtils.openURI(url));
        return hyperlinkLabel;
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/link-16.png");
    }

    @Override
    protected TableCell<Entry, String> createTableCell(FieldTemplate field, AutoCompletionSuggestionProvider suggestionProvider) {
        return new URLTableCell<>();
    }
}
