/*
 * Skins a TimePicker as an editable text field plus a popup holding a TimePickerContent. Typed
 * text is committed to the picker value on Enter, when the editor loses focus and on any picker
 * focus change, and every value or converter change rewrites the editor text through the
 * converter. Precision changes rebuild the popup panes. Arrow-button mouse events and popup
 * auto-hide are routed to the skin's own TimePickerBehavior, which calls back into
 * hideTimePickerOnPopupHiding.
 */
package impl.org.controlsfx.skin;

import com.sun.javafx.scene.control.FakeFocusTextField;

import impl.org.controlsfx.behavior.TimePickerBehavior;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.PopupControl;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.control.skin.ComboBoxPopupControl;
import javafx.util.StringConverter;

import org.controlsfx.control.TimePicker;

/**
 * Skin of the {@link TimePicker}: an editable text field with a popup
 * which holds the time cells.
 */
public class TimePickerSkin extends ComboBoxPopupControl<LocalTime> {

    private TimePicker timePicker;

    private TextField textFieldLocalTime;

    private TimePickerContent timePickerContent;

    private final TimePickerBehavior behavior;

    private PopupControl popup;

    /* CSS Pseudo Class state */
    private static PseudoClass CONTAINS_FOCUS_PSEUDOCLASS_STATE =
            PseudoClass.getPseudoClass("contains-focus");

    public TimePickerSkin(final TimePicker timePicker) {
        super(timePicker);
        this.timePicker = timePicker;
        this.behavior = new TimePickerBehavior(timePicker);
        // JavaFX's own skins hand their behavior to the arrow button; a skin outside its package
        // can't, so the arrow's mouse events go to the behavior here.
        getChildren().stream().filter(n -> n.getStyleClass().contains("arrow-button")).forEach(arrow -> {
            arrow.addEventFilter(MouseEvent.MOUSE_ENTERED, e -> { behavior.mouseEntered(e); e.consume(); });
            arrow.addEventFilter(MouseEvent.MOUSE_EXITED, e -> { behavior.mouseExited(e); e.consume(); });
            arrow.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> { behavior.mousePressed(e); e.consume(); });
            arrow.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> { behavior.mouseReleased(e); e.consume(); });
        });

        // init the editor
        textFieldLocalTime = timePicker.getEditor();
        initializeTextField();

        // init the popup
        timePickerContent = new TimePickerContent(timePicker);
        // Consuming clicks on the content stops them from bubbling past it within the popup's
        // scene.
        timePickerContent.addEventHandler(MouseEvent.MOUSE_CLICKED, MouseEvent::consume);

        // commit the editor text and mirror the focus on the editor
        timePicker.focusedProperty().addListener(observable -> {
            // Any focus change of the picker commits the editor text first, then mirrors picker
            // focus onto the editor; the cast requires the editor to be a FakeFocusTextField.
            updateTimePickerValueFromTextFieldText();
            ((FakeFocusTextField) textFieldLocalTime).setFakeFocus(timePicker.isFocused());
        });

        // commit the editor text when enter is pressed
        textFieldLocalTime.addEventFilter(KeyEvent.ANY, (ke) -> {
            if (ke.getCode() == KeyCode.ENTER) {
                updateTimePickerValueFromTextFieldText();
            }
        });

        timePicker.addEventFilter(KeyEvent.ANY, (KeyEvent t) -> {
            if (t.getTarget().equals(textFieldLocalTime) || t.getCode().equals(KeyCode.ESCAPE) || t.getCode().equals(KeyCode.F10)) {
                // left empty
            }
        });

        // Register listeners
        registerChangeListener(timePicker.precisionProperty(), e -> handleControlPropertyChanged("PRECISION"));
        registerChangeListener(timePicker.converterProperty(), e -> handleControlPropertyChanged("CONVERTER"));
        registerChangeListener(timePicker.valueProperty(), e -> handleControlPropertyChanged("VALUE"));
    }

    @Override
    public Node getPopupContent() {
        return timePickerContent;
    }

    private void handleControlPropertyChanged(String p) {
        // Converter and value changes both rewrite the editor text; a precision change rebuilds
        // the popup panes.
        if ("CONVERTER".equals(p)) {
            updateTextFieldTextFromTimePickerValue();
        } else if ("VALUE".equals(p)) {
            updateTextFieldTextFromTimePickerValue();
        } else if ("PRECISION".equals(p)) {
            timePickerContent.updateContent();
        }
    }

    @Override
    public void show() {
        // super.show() comes first, because the content only has a scene and window once the popup
        // has been shown.
        super.show();
        // The popup's own auto-hide handler asks for a behavior this skin can't hand it.
        popup = (PopupControl) timePickerContent.getScene().getWindow();
        // Auto-hide now reaches the behavior, which calls back into hideTimePickerOnPopupHiding.
        popup.setOnAutoHide(e -> behavior.onAutoHide(popup));
    }

    @Override
    public Node getDisplayNode() {
        return textFieldLocalTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected TextField getEditor() {
        return ((TimePicker) getSkinnable()).getEditor();
    }

    /**
     * {@inheritDoc}
     */
    @Override protected StringConverter<LocalTime> getConverter() {
        return ((TimePicker) getSkinnable()).getConverter();
    }

    /**
     * Hides the time picker when its popup is no longer showing.
     */
    public void hideTimePickerOnPopupHiding() {
        // Called from TimePickerBehavior.onAutoHide: when the popup has closed but the picker
        // still reports showing, hiding the picker brings its showing flag in line, after which
        // the behavior runs the inherited auto-hide. popup is set by show(), so this must not run
        // before the first show.
        if (!popup.isShowing() && timePicker.isShowing()) {
            timePicker.hide();
        }
    }

    private void initializeTextField() {
        textFieldLocalTime.getStyleClass().add("date-picker-display-node");
        
        // Editable and focus traversal stay in sync both ways; prompt text only follows the
        // picker.
        textFieldLocalTime.editableProperty().bindBidirectional(timePicker.editableProperty());
        textFieldLocalTime.focusTraversableProperty().bindBidirectional(timePicker.focusTraversableProperty());
        textFieldLocalTime.promptTextProperty().bind(timePicker.promptTextProperty());

        // Fills the editor from any value present when the skin is created.
        updateTextFieldTextFromTimePickerValue();

        textFieldLocalTime.focusedProperty().addListener(observable -> {
            // Gaining focus sets the contains-focus pseudo-class; losing it commits the typed text
            // before clearing the pseudo-class.
            if (textFieldLocalTime.isFocused()) {
                pseudoClassStateChanged(CONTAINS_FOCUS_PSEUDOCLASS_STATE, true);
            } else {
                updateTimePickerValueFromTextFieldText();
                pseudoClassStateChanged(CONTAINS_FOCUS_PSEUDOCLASS_STATE, false);
            }
        });
    }

    private void updateTextFieldTextFromTimePickerValue() {
        // Guards calls that arrive before the constructor assigns the editor. A null value or null
        // converter empties the text.
        if (textFieldLocalTime != null) {
            LocalTime localTime = timePicker.getValue();
            StringConverter<LocalTime> localTimeConverter = timePicker.getConverter();
            if (localTime != null && localTimeConverter != null) {
                textFieldLocalTime.setText(localTimeConverter.toString(localTime));
            } else {
                textFieldLocalTime.setText("");
            }
        }
    }

    private void updateTimePickerValueFromTextFieldText() {
        StringConverter<LocalTime> localTimeConverter = timePicker.getConverter();
        LocalTime value = timePicker.getValue();

        String text = textFieldLocalTime.getText();
        // Non-empty text is parsed by the converter; a DateTimeParseException keeps the value the
        // picker already had, while empty or null text clears the value.
        if (text != null && !text.isEmpty()) {
            try {
                value = localTimeConverter.fromString(text);
            } catch (DateTimeParseException ex) {
                // keep the previous value
            }
        } else {
            value = null;
        }

        timePicker.setValue(value);
        // Rewriting the text from the value normalizes it: unparseable "abc" with value 10:15
        // keeps 10:15 and puts the converter's text for 10:15 back in the field.
        updateTextFieldTextFromTimePickerValue();
    }

}
