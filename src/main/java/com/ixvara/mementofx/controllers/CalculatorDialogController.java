/*
 * Keeps an arithmetic expression as text and redraws two labels from it after every change. The
 * display label shows the expression and the result label shows its value. Button, key and
 * setValue calls all go through the shared expression builder and then update, which evaluates the
 * text with a new JEval Evaluator on each change. onEquals is the only step that replaces the
 * expression with its computed value.
 */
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
 * JEval. The display is a label, so typed keys only reach the calculator through onKeyPressed.
 */
public class CalculatorDialogController extends BorderPane {
    public Label display;
    public Label result;

    /**
     * The only state of the calculator; both labels are always derived from it by update.
     */
    private final StringBuilder expression = new StringBuilder();

    /**
     * A value formatted for the current locale is turned into a plain number first; any other text
     * is taken as an expression.
     */
    public void setValue(String text) {
        ParsePosition position = new ParsePosition(0);
        // Example in a locale that uses a decimal comma: "1,5" parses fully and becomes "1.5". For
        // "2+3", parsing stops at index 1, which is less than 3, so the text is kept as an
        // expression. A null text throws at trim.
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
        // User data lets a button show one label while adding different text, for example a symbol
        // shown on screen but "*" sent to the evaluator.
        append(button.getUserData() != null ? button.getUserData().toString() : button.getText());
    }

    public void onClear(ActionEvent actionEvent) {
        expression.setLength(0);
        update();
    }

    public void onBackspace(ActionEvent actionEvent) {
        if (expression.length() > 0) {
            // Removes one character, whatever token it belonged to; on an empty expression only
            // the display is refreshed.
            expression.setLength(expression.length() - 1);
        }
        update();
    }

    /**
     * Replaces the expression with its result.
     */
    public void onEquals(ActionEvent actionEvent) {
        // When the expression is empty or invalid, nothing changes, so a partly typed expression
        // is never lost.
        Number number = getResultNumber();
        if (number != null) {
            expression.setLength(0);
            // Appends the Number's toString form, which becomes the new expression for further
            // typing.
            expression.append(number);
            update();
        }
    }

    public void onKeyPressed(KeyCode code) {
        // Covers both the main-row digit keys and the numpad digit keys.
        if (code.isDigitKey()) {
            // Names are "5" or "Numpad 5"; the digit is the last character of both.
            append(code.getName().substring(code.getName().length() - 1));
            return;
        }
        switch (code) {
            case ADD: case PLUS: append("+"); break;
            case SUBTRACT: case MINUS: append("-"); break;
            case MULTIPLY: case ASTERISK: append("*"); break;
            case DIVIDE: case SLASH: append("/"); break;
            // A comma is also mapped to "." because the evaluator only reads a period as the
            // decimal point.
            case DECIMAL: case PERIOD: case COMMA: append("."); break;
            case LEFT_PARENTHESIS: append("("); break;
            case RIGHT_PARENTHESIS: append(")"); break;
            // The click handlers ignore their event, so null is passed.
            case BACK_SPACE: onBackspace(null); break;
            case DELETE: onClear(null); break;
            case EQUALS: onEquals(null); break;
            default: break;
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
        // An empty expression is shown as "0", but the builder stays empty, so the next digit does
        // not follow a zero.
        display.setText(expression.length() > 0 ? expression.toString() : "0");
        Number number = getResultNumber();
        // Gives a live preview after every change; an invalid partial expression such as "2+"
        // shows no result.
        result.setText(number != null ? "= " + number : "");
    }
}
