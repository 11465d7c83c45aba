/*
 * Password field with a checkbox at its right edge that toggles between masked and plain text. The
 * custom skin reports the field's own left and right nodes. It masks text only while the checkbox
 * is unchecked. Flipping the checkbox rewrites the text, so the skin redraws it with the new
 * masking.
 */
package com.ixvara.mementofx.ui.controls;

import impl.org.controlsfx.skin.CustomTextFieldSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Skin;

import org.controlsfx.control.textfield.CustomPasswordField;

public class PasswordTextField extends CustomPasswordField {

    private final CheckBox openPasswordCheckbox;
    private BooleanProperty changingVisibility = new SimpleBooleanProperty();

    public PasswordTextField() {
        super();

        openPasswordCheckbox = new CheckBox();

        // Kept out of tab order so Tab moves past the field rather than stopping on the checkbox.
        openPasswordCheckbox.setFocusTraversable(false);
        openPasswordCheckbox.setCursor(Cursor.HAND);
        openPasswordCheckbox.getStyleClass().add("password-field-checkbox");
        openPasswordCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the same text again makes the skin redraw it through maskText; the caret is
            // then put back at the end.
            setText(getText());
            positionCaret(getLength());
        });

        setRight(openPasswordCheckbox);
    }

    public BooleanProperty changingVisibility() {
        return changingVisibility;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // Left and right are taken from the field itself, so the checkbox set with setRight is
        // what the skin places.
        return new CustomTextFieldSkin(this) {

            @Override
            public ObjectProperty<Node> leftProperty() {
                return PasswordTextField.this.leftProperty();
            }

            @Override
            public ObjectProperty<Node> rightProperty() {
                return PasswordTextField.this.rightProperty();
            }

            @Override
            protected String maskText(String txt) {
                if (!openPasswordCheckbox.isSelected()) {
                    return super.maskText(txt);
                } else {
                    return txt;
                }
            }
        };
    }
}
