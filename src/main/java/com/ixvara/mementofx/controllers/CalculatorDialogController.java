package com.ixvara.mementofx.controllers;

import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

/**
 * A simple calculator: buttons and keys build an arithmetic expression, which is evaluated with
 * JEval. The display is a label, so typed keys only reach the calculator through onKeyPressed and
 * onKeyTyped.
 */
public class CalculatorDialogController extends BorderPane {
    public Label display;
    public Label result;

    private final StringBuilder expression = new StringBuilder();

    /**
     * A value formatted for the current locale is turned into a plain number first; any other text
     * is taken as an expression.
     */
    public void setValue(String text) {
        ParsePosition position = new ParsePosition(0);
        Number number = NumberFormat.getInstance().parse(text.trim(), position);
        expression.setLength(0);
        expression.append(number != null && position.getIndex() == text.trim().length() ? number.toString() : text.trim());
        update();
    }

    /**
     * Digit and operator buttons add their user data, or their text when they have none.
     */
    public void onButton(ActionEvent actionEvent) {
        Button button = (Button) actionEvent.getSource();
        append(button.getUserData() != null ? button.getUserData().toString() : button.getText());
    }

    public void onClear(ActionEvent actionEvent) {
        expression.setLength(0);
        update();
    }

    public void onBackspace(ActionEvent actionEvent) {
        if (expression.length() > 0) {
            expression.setLength(expression.length() - 1);
        }
        update();
    }

    /**
     * Replaces the expression with its result.
     */
    public void onEquals(ActionEvent actionEvent) {
        Number number = getResultNumber();
        if (number != null) {
            expression.setLength(0);
            expression.append(number);
            update();
        }
    }

    /**
     * Keys that type no character. Digits and operators come through onKeyTyped.
     */
    public void onKeyPressed(KeyCode code) {
        switch (code) {
            case BACK_SPACE: onBackspace(null); break;
            case DELETE: onClear(null); break;
            default: break;
        }
    }

    /**
     * The character a key typed, as the keyboard layout gives it: Shift+8 on a US keyboard is "*",
     * not 8. A comma is taken as the decimal point.
     */
    public void onKeyTyped(String character) {
        if (character.matches("[0-9+\\-*/()]")) {
            append(character);
        } else if (character.equals(".") || character.equals(",")) {
            append(".");
        } else if (character.equals("=")) {
            onEquals(null);
        }
    }

    /**
     * The value of the expression, or null when it is empty or not a valid expression.
     */
    public Number getResultNumber() {
        if (expression.length() == 0) {
            return null;
        }
        try {
            return new Evaluator().getNumberResult(expression.toString());
        } catch (EvaluationException | NumberFormatException e) {
            return null;
        }
    }

    private void append(String token) {
        expression.append(token);
        update();
    }

    private void update() {
        display.setText(expression.length() > 0 ? expression.toString() : "0");
        Number number = getResultNumber();
        result.setText(number != null ? "= " + number : "");
    }
}
