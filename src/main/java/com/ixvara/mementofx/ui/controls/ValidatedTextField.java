/*
 * Text field whose subclasses decide through isAccessible which text is allowed, and any edit that
 * produces rejected text is rolled back to the previous text.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.scene.control.TextField;

public abstract class ValidatedTextField extends TextField {


    public ValidatedTextField() {
        init();
    }

    public ValidatedTextField(String text) {
        super(text);
        init();
    }

    protected abstract boolean isAccessible(String newValue);

    /**
     * Set around the rollback so the resulting text change skips validation instead of re-entering
     * it.
     */
    private boolean ignoreChange = false;
    private void init() {
        this.textProperty().addListener((observable, oldValue, newValue) -> {
            if (ignoreChange) {
                return;
            }
            if (!isAccessible(newValue)) {
                ignoreChange = true;
                this.setText(oldValue);
                ignoreChange = false;
            }
        });
    }
}
