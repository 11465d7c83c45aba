/*
 * Controller for rich-text fields: the HTML stays in the string content, a WebView shows it on the
 * card and an HTMLEditor edits it. getStringValue strips the tags for every plain-text use, such
 * as the empty check and sorting, while getRawStringValue hands back the HTML itself. The card
 * view grows to fit its content once the page has loaded.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.Objects;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.controlsfx.control.PropertySheet;

/**
 * Formatted text, kept as HTML in the string content. The card shows the formatted text and the
 * editor is an HTML editor; everywhere else (lists, search, sorting) the plain text is used.
 */
public class RichTextFieldController extends FieldControllerBase {

    /**
     * Starting height of the card view, used until the loaded page reports its own height.
     */
    private static final double VIEW_DEFAULT_HEIGHT = 60;
    /**
     * Fixed height of the editor, which keeps its toolbar and some lines of text visible.
     */
    private static final double EDIT_HEIGHT = 250;

    @Override
    public String getTitle() {
        return "field.type.rich_text";
    }

    @Override
    public String getCode() {
        return "ft_rich_text";
    }

    public String getHtml(EntryField field) {
        return field.getContent().getStringContent();
    }

    /**
     * The text without tags: line breaks and paragraph ends become new lines, and entities are
     * decoded.
     */
    @Override
    public String getStringValue(EntryField field) {
        String html = getHtml(field);
        if (html == null) {
            return null;
        }
        // Head, script and style blocks go with their content (the \1 closes the same tag, and
        // "is" makes the match case-blind and span lines); block ends become new lines; the other
        // tags are dropped. Example: "<p>a&amp;b</p><br>c" becomes "a&amp;b\n\nc".
        String text = html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</h[1-6]>", "\n")
                .replaceAll("<[^>]*>", "");
        // The example then decodes to "a&b\n\nc". Trimming removes the new line left by a closing
        // tag at the end.
        return StringEscapeUtils.unescapeHtml4(text).trim();
    }

    @Override
    public String getRawStringValue(EntryField field) {
        return getHtml(field);
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Judged on the stripped text, so HTML holding only tags or spaces counts as empty.
        return StringUtils.isBlank(getStringValue(field));
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Sorting uses the plain text, so markup does not change the order.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        WebView webView = new WebView();
        webView.setPrefHeight(VIEW_DEFAULT_HEIGHT);
        // A WebView is not a Region, so the pane around it takes the card width.
        StackPane pane = new StackPane(webView);
        setEditWidth(field, pane);
        // Once loaded, the view takes the height of the text, so the card does not scroll inside it.
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                // The script asks the loaded page for its full height; a result that is not a
                // number leaves the default height.
                Object height = webView.getEngine().executeScript("document.documentElement.scrollHeight");
                if (height instanceof Number) {
                    webView.setPrefHeight(((Number) height).doubleValue());
                }
            }
        });
        // The listener is attached before loading starts, so the SUCCEEDED state is not missed.
        // Null HTML loads an empty page.
        webView.getEngine().loadContent(Objects.toString(getHtml(field), ""));
        return pane;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        HTMLEditor editor = new HTMLEditor();
        // Null HTML opens an empty editor.
        editor.setHtmlText(Objects.toString(getHtml(field), ""));
        editor.setPrefHeight(EDIT_HEIGHT);
        setEditWidth(field, editor);
        return editor;
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        // Stores the editor's whole HTML document; the cast holds because createCardEdit made an
        // HTMLEditor.
        field.getContent().setStringContent(((HTMLEditor) editNode).getHtmlText());
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        ((HTMLEditor) editNode).setHtmlText(Objects.toString(value, ""));
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    /**
     * No "required": the HTML editor reports no change of its text, so it can't be checked while
     * editing.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter fields) {
        return new FieldPropertiesBuilder()
                .addReadonly(template)
                .build();
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }
}
