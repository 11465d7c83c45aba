package com.ixvara.mementofx.ui.table;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

/**
 * ячейка для редактирования многострочного текстового поля
 */
public class MultiLineTextTableCell<E> extends FieldTableCell<E, String> {

    private TextArea textArea;

    public MultiLineTextTableCell() {
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) return;
        if (textArea == null) {
            textArea = new TextArea();
            textArea.setMinWidth(getWidth() - getGraphicTextGap() * 2);
            textArea.setWrapText(true);
            validator(textArea);
            textArea.setOnKeyReleased(t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                }  else if (t.getCode() == KeyCode.ENTER && (t.isShiftDown() || t.isControlDown())) {
                    t.consume();
                    textArea.insertText(textArea.getCaretPosition(), "\n");
                }else if (t.getCode() == KeyCode.ENTER) {
                    String initialText = textArea.getText();
                    int caret = textArea.getCaretPosition();
                    String withoutEnter = initialText.substring(0, caret - 1) + initialText.substring(caret);

                    // Both branches drop the character before the caret, so the Enter keystroke never
                    // stays in the text, even when the value is invalid.
                    if (isValid(textArea)) {
                        commitEdit(withoutEnter); //ворот происходит до обработки - по этому уберем его сами
                        t.consume();
                    } else
                        textArea.setText(withoutEnter);
                }
            });
        }

        // The text is reset from the item on every edit start, because the same area is reused.
        textArea.setText(getItem());
        super.startEdit();
        setText(null);
        setGraphic(textArea);
        // The inner text node is looked up only after the area is set as the graphic and its CSS
        // has been applied, which creates its skin.
        textArea.applyCss();
        Node text = textArea.lookup(".text");
        // The binding from the previous edit is dropped before binding to the current text node.
        textArea.prefHeightProperty().unbind();
        // Height is the text height capped at 200, plus 20. For example, 350 px of text gives 220.
        textArea.prefHeightProperty().bind(Bindings.createDoubleBinding(() ->
                Math.min(text.getBoundsInLocal().getHeight(), 200), text.boundsInLocalProperty()).add(20)); //min(200) - чтобы не растягивал на 1000 в высоту
        textArea.selectAll();
        textArea.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getSingleLineText());
        setGraphic(null);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (textArea != null) {
                textArea.setText(getItem());
            }
            setText(null);
            setGraphic(textArea);
        } else {
            setText(getSingleLineText());
            setGraphic(null);
        }
    }


    private String getSingleLineText() {
        // Newlines are shown as spaces while not editing; a null item shows no text.
        return getItem() != null ? getItem().replaceAll("\n", " ") : null;
    }
}
