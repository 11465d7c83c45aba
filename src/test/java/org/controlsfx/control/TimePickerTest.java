/*
 * Shows a TimePicker with a German locale in a stage of its own and opens its popup by pressing
 * and releasing the arrow button. It then clicks the hour cell "13" and the minute cell "45" in
 * the popup's two titled panes. Finally it checks the value, that the popup closed, and the editor
 * text. All scene work and every read-back go through fx().
 */
package org.controlsfx.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import com.ixvara.mementofx.TestApp;
import static com.ixvara.mementofx.TestApp.fx;

import org.controlsfx.control.cell.TimeCell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ported time picker opens its popup from the arrow and sets the picked time. */
class TimePickerTest {

    @BeforeAll
    static void startApp() throws Exception {
        // Starts the JavaFX test application once, so fx() has a running FX thread for every test.
        TestApp.start();
    }

    static void fire(Node node, javafx.event.EventType<MouseEvent> type) {
        // A synthesized primary-button event at (1,1) with one click and the primary button down.
        // Event.fireEvent hands it straight to the node, so no real mouse or hit test is needed.
        Event.fireEvent(node, new MouseEvent(type, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    static TimeCell cell(TitledPane pane, String text) {
        // Searches only the direct children of the pane's GridPane and matches the exact cell
        // text; orElseThrow fails the test when no cell shows it.
        return ((GridPane) pane.getContent()).getChildren().stream()
                .filter(n -> n instanceof TimeCell && text.equals(((TimeCell) n).getText()))
                .map(n -> (TimeCell) n).findFirst().orElseThrow();
    }

    @Test
    void arrowOpensPopupAndClickedCellsSetTheTime() throws Exception {
        AtomicReference<TimePicker> picker = new AtomicReference<>();
        fx(() -> {
            TimePicker p = new TimePicker();
            // The German locale formats 24-hour times, which the "13:45" editor text below depends
            // on.
            p.setLocale(Locale.GERMANY);
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(p), 300, 100));
            // The stage is shown first so the skin exists and lookup can find the arrow button.
            stage.show();
            picker.set(p);
            Node arrow = p.lookup(".arrow-button");
            fire(arrow, MouseEvent.MOUSE_PRESSED);
            fire(arrow, MouseEvent.MOUSE_RELEASED);
            return null;
        });
        assertTrue(fx(() -> picker.get().isShowing()), "the arrow opens the popup");

        fx(() -> {
            // The popup is found among all open windows as the first showing PopupControl.
            javafx.stage.Window popup = javafx.stage.Window.getWindows().stream()
                    .filter(w -> w instanceof javafx.scene.control.PopupControl && w.isShowing())
                    .findFirst().orElseThrow();
            java.util.List<Node> panes = popup.getScene().getRoot().lookupAll(".time-picker-titled-pane")
                    .stream().toList();
            // The first titled pane is taken as the hours and the second as the minutes, as the
            // expected 13:45 shows.
            fire(cell((TitledPane) panes.get(0), "13"), MouseEvent.MOUSE_CLICKED);
            fire(cell((TitledPane) panes.get(1), "45"), MouseEvent.MOUSE_CLICKED);
            return null;
        });
        assertEquals(LocalTime.of(13, 45), fx(() -> picker.get().getValue()));
        assertFalse(fx(() -> picker.get().isShowing()), "picking hour and minute closes the popup");
        assertEquals("13:45", fx(() -> picker.get().getEditor().getText()));
    }
}
