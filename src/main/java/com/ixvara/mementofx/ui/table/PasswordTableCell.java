/*
 * Shows a string cell as a password. In view mode it shows a label with one bullet per character,
 * a spacer, and a checkbox that swaps the label between bullets and plain text. In edit mode it
 * shows a PasswordTextField, created on the first startEdit and reused after that. Enter commits
 * only when the validator accepts the text, and Escape cancels. The view node is rebuilt on every
 * updateItem and cancelEdit, so the checkbox always starts unchecked.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.PasswordTextField;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;

public class PasswordTableCell<E> extends FieldTableCell<E,String> {

    private PasswordTextField passwordTextField;
    /**
     * Nothing in this class reads or writes this flag.
     */
    private boolean changingVisibility = false;

    /**
     * The character appended once per password character in the masked label.
     */
    final public static char BULLET = 9679;

    public PasswordTableCell() {
        setContentDisplay(ContentDisplay.RIGHT);
    }

    @Override
    public void startEdit() {
        // Checks all three editable flags itself, so nothing happens unless the cell, the table
        // and the column are all editable.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        if (passwordTextField == null) {
            passwordTextField = new PasswordTextField();
            // The width is read from the cell once, when the field is first created; it is not
            // updated on later edits.
            passwordTextField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);

            validator(passwordTextField);

            // Keys are handled on release. On Enter with an invalid value the event stays
            // unconsumed and the editor stays open.
            passwordTextField.setOnKeyReleased(t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                } else
                if (t.getCode() == KeyCode.ENTER) {
                    if (isEditing()) {
                        if (isValid(passwordTextField)) {
                            commitEdit(passwordTextField.getText());
                            t.consume();
                        }
                    }
                }
            });
        }

        // Refilled on every edit because the reused field may still hold a previous row's text.
        passwordTextField.setText(getItem());

        super.startEdit();
        setText(null);

        setGraphic(passwordTextField);
        passwordTextField.selectAll();
        passwordTextField.requestFocus();
    }


    private Node createViewNode() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);

        Pane pane = new Pane();
        HBox.setHgrow(pane, Priority.SOMETIMES);
        CheckBox passwordCheckbox = createPasswordCheckbox();
        hBox.getChildren().addAll(new Label(maskPassword(getItem())), pane, passwordCheckbox);
        hBox.setPadding(new Insets(0,5,0,5));
        // The checkbox is hidden for null or empty passwords, since StringUtils.length counts null
        // as 0.
        passwordCheckbox.setVisible(StringUtils.length(getItem()) > 0);
        return hBox;
    }


    private CheckBox createPasswordCheckbox() {
        CheckBox openPasswordCheckbox = new CheckBox();
        openPasswordCheckbox.setFocusTraversable(false);
        openPasswordCheckbox.setCursor(Cursor.HAND);
        openPasswordCheckbox.getStyleClass().add("password-field-checkbox");
        openPasswordCheckbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            // The label is found as child 0 of the current graphic, so it must stay the first
            // child added in createViewNode.
            HBox box = (HBox) getGraphic();
            Label label = (Label) box.getChildren().get(0);
            if (newValue) {
                label.setText(getItem());
            } else {
                label.setText(maskPassword(getItem()));
            }
        });

        return openPasswordCheckbox;
    }

    /**
     * Returns bullets of the same length as the text, so "abc" gives three bullets; null gives the
     * empty string.
     */
    private String maskPassword(String text) {
        if (text == null) {
            return "";
        }
        int n = text.length();
        StringBuilder passwordBuilder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            passwordBuilder.append(BULLET);
        }
        return passwordBuilder.toString();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Replaces the text field with a fresh view node whose checkbox is unchecked.
        setGraphic(createViewNode());
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            // While editing, the text field stays as the graphic and is synced to the new item.
            if (isEditing()) {
                if (passwordTextField != null) {
                    passwordTextField.setText(getItem());
                }
                setText(null);
                setGraphic(passwordTextField);
            } else {
                setGraphic(createViewNode());
            }
        }
    }
}
