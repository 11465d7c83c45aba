/*
 * Drives the team and account views the way a user would: builds libraries and pushed entries on
 * top of SyncFixture, finds cells, choice boxes and buttons in shown tables and dialogs, and waits
 * for windows and popups. Everything that touches JavaFX nodes runs on the FX thread through fx or
 * Platform.runLater, while the test thread polls with waitUntil for the effect. Clicks are posted
 * with runLater and not awaited, so the test thread stays free to find and answer the dialog or
 * popup a click opens, through message, dialog or popup.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

/** Libraries, table cells and popups of the team and account views, used as a user uses them. */
final class TeamFixture {

    private TeamFixture() {
    }

    /** A library as the library editor saves a new one ("Title:ft_string", ...): uploaded, model pushed, listed. */
    static LocalLibrary library(String title, String... fields) throws Exception {
        return SyncFixture.listed(SyncFixture.library(title, fields));
    }

    /** An entry with these values by field number (1, 2, ...), pushed. */
    static void entry(LocalLibrary library, String... values) throws Exception {
        // Fields are numbered from 1, so values[i] goes to field i+1.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        for (int i = 0; i < values.length; i++) {
            entry.getField(i + 1).getContent().setStringContent(values[i]);
        }
        // persist queues the entry's cloud commit; the push service is started on the FX thread,
        // as a JavaFX Service requires, and the wait ends once that queue is empty.
        entry.persist();
        fx(() -> {
            new PushEntriesService(library).start();
            return null;
        });
        waitUntil("the entry pushed", () -> !Database.DB.isHaveEntriesCloudCommits(library.getUuid()));
    }

    static MainController main() throws Exception {
        // Reads the running app's private mainController by reflection, since the application
        // exposes it through no accessor used here.
        Field field = MementoApp.class.getDeclaredField("mainController");
        field.setAccessible(true);
        return (MainController) field.get(MementoApp.app);
    }

    /** On the FX thread: the shown cell of this column in this row. */
    @SuppressWarnings("unchecked")
    static <S, T> TableCell<S, T> cell(TableView<S> table, int column, int row) {
        // layout makes the table build its cells for the current rows now, so lookupAll can find
        // them.
        table.layout();
        TableColumn<S, ?> col = table.getColumns().get(column);
        // Cells are reused across rows, so a match needs the column, the row index and a non-empty
        // cell; the first match is returned and none fails the test.
        for (Node node : table.lookupAll(".table-cell")) {
            if (node instanceof TableCell && ((TableCell<S, T>) node).getTableColumn() == col
                    && ((TableCell<S, T>) node).getIndex() == row && !((TableCell<S, T>) node).isEmpty()) {
                return (TableCell<S, T>) node;
            }
        }
        throw new AssertionError("no cell in column " + column + ", row " + row);
    }

    /** Opens the choice box of a cell and picks the choice showing this text; closing it commits. */
    @SuppressWarnings("unchecked")
    static <S, T> void choose(TableView<S> table, int column, int row, String text) throws Exception {
        fx(() -> {
            // Starting the edit makes the cell show a ChoiceBox as its graphic; the choice is
            // matched by the box's converter text, or by String.valueOf when it has none, and a
            // missing text fails the test.
            table.edit(row, (TableColumn<S, ?>) table.getColumns().get(column));
            ChoiceBox<T> box = (ChoiceBox<T>) cell(table, column, row).getGraphic();
            box.show();
            box.getSelectionModel().select(box.getItems().stream()
                    .filter(i -> text.equals(box.getConverter() != null ? box.getConverter().toString(i) : String.valueOf(i)))
                    .findFirst().orElseThrow(() -> new AssertionError("no choice '" + text + "' in " + box.getItems())));
            box.hide();
            return null;
        });
    }

    /** Fires the button a cell shows, without waiting for what it opens. */
    /** The library's permissions dialog, shown over the main window, once its rights are loaded: its table. */
    static TableView<LibraryRightModel3> permissions(LocalLibrary library) throws Exception {
        // Built, owned and shown on the FX thread; show returns at once, so the pane comes back
        // while the dialog stays open.
        DialogPane pane = fx(() -> {
            LibraryPermissionsDialog permissions = new LibraryPermissionsDialog(library);
            permissions.initOwner(MementoApp.app.getMainStage());
            permissions.show();
            return permissions.getDialogPane();
        });
        @SuppressWarnings("unchecked")
        TableView<LibraryRightModel3> table = (TableView<LibraryRightModel3>) fx(() -> pane.lookup("#permissionsTable"));
        // The table's turning visible is taken as the sign that the rights have loaded.
        waitUntil("the rights loaded", table::isVisible);
        return table;
    }

    static void clickCell(TableView<?> table, int column, int row) throws Exception {
        // Takes the cell's graphic as a Button on the FX thread, then posts fire without waiting,
        // so a dialog it opens doesn't hold up this call.
        Button button = fx(() -> (Button) cell(table, column, row).getGraphic());
        Platform.runLater(button::fire);
    }

    /** Fires a dialog's own button with this text key, without waiting for what it opens. */
    static void clickButton(DialogPane pane, String key) throws Exception {
        String text = CommonStrings.getString(key);
        // Finds the button type whose shown text equals the text resolved from the key; none found
        // throws from orElseThrow.
        Button button = fx(() -> (Button) pane.lookupButton(pane.getButtonTypes().stream()
                .filter(t -> text.equals(t.getText())).findFirst().orElseThrow()));
        Platform.runLater(button::fire);
    }

    /** The confirmation or message window whose text holds this. */
    static DialogPane message(String containing) throws Exception {
        // Tests each candidate window by taking its root as a DialogPane and matching when its
        // content text holds the string; a null text never matches.
        return dialog("a message with '" + containing + "'", stage -> {
            String text = ((DialogPane) stage.getScene().getRoot()).getContentText();
            return text != null && text.contains(containing);
        });
    }

    /** The root of the showing popup that holds a node with this id. */
    static Parent popup(String id) throws Exception {
        // Carries the found root out of the lambda that waitUntil polls; lookup takes a CSS
        // selector, so the id is passed with its # sign.
        AtomicReference<Parent> found = new AtomicReference<>();
        waitUntil("a popup with " + id, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof PopupWindow && window.isShowing() && window.getScene().getRoot().lookup(id) != null) {
                    found.set(window.getScene().getRoot());
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Closes the popups still showing; one that closes itself (fading out) is left to do so. */
    static void noPopups() throws Exception {
        // The first pause lets popups that fade out on their own finish; the rest are copied into
        // a list before hiding, so hiding doesn't change Window.getWindows while it is streamed.
        Thread.sleep(500);
        fx(() -> {
            Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
                    .map(w -> (PopupWindow) w).toList().forEach(PopupWindow::hide);
            return null;
        });
        waitUntil("popups closed", () -> Window.getWindows().stream().noneMatch(w -> w instanceof PopupWindow && w.isShowing()));
        Thread.sleep(300);
    }
}
