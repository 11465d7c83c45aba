/*
 * Static helpers for JavaFX screens: anchoring nodes, loading FXML layouts, resolving the
 * localized string bundle, building menu items and separators bound to observable conditions,
 * showing timed notifications, setting up dialogs (icon, theme, help button) and finding nodes
 * inside grids and lists. The class keeps no state of its own; it reads the language from
 * LanguageManager.GET and the theme from MementoApp.app. Visible texts are resolved from keys
 * through CommonStrings. The dialog helpers build on each other: createDeleteConfirmationDialog
 * calls createThemedDialog and then setDialogIcon.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.NotificationPane;

public class UIUtils {
    /**
     * Parameters come in the order top, left, right, bottom, which differs from the order of the
     * calls below. Each value is the distance from that edge of the parent AnchorPane, so it only
     * has an effect when the node sits in an AnchorPane.
     */
    public static void setAnchor(Node node, double top, double left, double right, double bottom) {
        AnchorPane.setBottomAnchor(node, bottom);
        AnchorPane.setLeftAnchor(node, left);
        AnchorPane.setTopAnchor(node, top);
        AnchorPane.setRightAnchor(node, right);
    }

    public static void setAnchorZero(Node node) {
        setAnchor(node, 0d, 0d, 0d, 0d);
    }

    /**
     * Delegates to FXMLLoaderHelper and hands back its layout as a plain Object, so the caller
     * casts it to the expected root type.
     */
    public static Object loadFXML(String res) {
        return new FXMLLoaderHelper(res).getLayout();
    }

    /**
     * The no-fallback control stops the lookup from trying the JVM default locale's bundle. If no
     * bundle is found for the chosen language, the MissingResourceException is caught and the
     * English bundle is loaded instead.
     */
    public static ResourceBundle getStringResourceBundle() {
        try {
            return ResourceBundle.getBundle("strings.strings", LanguageManager.GET.getLangLocale(),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
        }catch (MissingResourceException exc) {
            return ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        }
    }

    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler) {

        return createMenuItem(titleCode, keyCombination, actionHandler, null, null);
    }

    /**
     * The title is a CommonStrings key, not display text. A null accelerator, disable or visible
     * argument is skipped, so the item keeps its default of no shortcut, enabled and visible.
     * Because the bound properties follow the given observables, they cannot be set directly on
     * the item afterwards.
     */
    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler,
                                          ObservableValue<Boolean> disableProperty, ObservableValue<Boolean> visibleProperty) {
        MenuItem item = new MenuItem(CommonStrings.getString(titleCode));
        if (null != keyCombination) {
            item.setAccelerator(keyCombination);
        }
        if (null != disableProperty) {
            item.disableProperty().bind(disableProperty);
        }
        if (null != visibleProperty) {
            item.visibleProperty().bind(visibleProperty);
        }
        item.setOnAction(actionHandler);
        return item;
    }

    public static <T> void forceListRefreshOn(ListView<T> lsv) {
        // The selection is copied first: selectedItems is a live view, and setting the items to
        // null empties it.
        ArrayList<T> selected = new ArrayList<T>(lsv.getSelectionModel().getSelectedItems());
        ObservableList<T> items = lsv.getItems();
        // Swapping the list out and back in makes the ListView rebuild its cells, so changes
        // inside item objects show up even when the list itself did not change.
        lsv.setItems(null);
        lsv.setItems(items);
        // Items are reselected by value rather than by index, because rebuilding the cells dropped
        // the old indices.
        selected.forEach(i -> lsv.getSelectionModel().select(i));
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text) {
        showAutoHideNotifiction(notificationPane, text, 3);
    }

    /**
     * Shows the text at once, then a PauseTransition hides the pane after the given number of
     * seconds; the two-argument overload uses 3 seconds.
     */
    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text, int seconds) {
        notificationPane.show(text);
        PauseTransition delay = new PauseTransition(Duration.seconds(seconds));
        delay.setOnFinished(event -> notificationPane.hide());
        delay.play();
    }

    public static void setDialogIcon(Dialog dialog, String iconPath) {
        setDialogIcon(dialog, new Image(iconPath));
    }

    /**
     * The dialog's window is cast to Stage, and the image is appended to that stage's icon list.
     */
    public static void setDialogIcon(Dialog dialog, Image image) {
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(image);
    }

    /**
     * Adds a button type labelled with the "menu.help" string; the ButtonData decides where the
     * button sits in the bar. The button node exists only after its type has been added, which is
     * why lookupButton comes after add.
     */
    public static Button createHelpButton(Dialog dialog, String category, ButtonBar.ButtonData position) {
        ButtonType helpButton = new ButtonType(CommonStrings.getString("menu.help"), position);
        dialog.getDialogPane().getButtonTypes().add(helpButton);

        Button helpButtonNode = (Button) dialog.getDialogPane().lookupButton(helpButton);
        // Consuming the ACTION event in a filter keeps it from reaching the dialog's own button
        // handling, which would otherwise close the dialog. The dialog stays open while help for
        // the category is shown.
        helpButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            MementoApp.openHelp(category);
            event.consume();
        });
        return helpButtonNode;
    }

    /**
     * Scans the children in order and returns the first one whose row and column indices both
     * match, or null when none does.
     */
    public static Node getNodeByRowColumnIndex (final int row, final int column, GridPane gridPane) {
        Node result = null;
        ObservableList<Node> childrens = gridPane.getChildren();

        for (Node node : childrens) {
            if(GridPane.getRowIndex(node) == row && GridPane.getColumnIndex(node) == column) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Converts the node's local bounds to screen coordinates and keeps only the top-left corner.
     */
    public static Point2D getScreenLocation(Node node) {
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(bounds.getMinX(), bounds.getMinY());
    }

    /**
     * Looks up nodes with the ".scroll-bar" style class, which come from the list's skin. The
     * first scroll bar with the requested orientation is returned, or null if there is none.
     */
    public static ScrollBar findScrollBarInList(final ListView listView, final Orientation orientation) {
        return (ScrollBar) listView.lookupAll(".scroll-bar").stream()
                .filter(n -> n instanceof ScrollBar && ((ScrollBar)n).getOrientation() == orientation)
                .findFirst()
                .orElse(null);
    }

    public static boolean isDoubleClickEvent(final InputEvent event) {
        // Only an exact count of 2 matches; a third click in the same sequence has count 3 and
        // returns false, and key events always return false.
        return event instanceof MouseEvent && ((MouseEvent) event).getClickCount() == 2;
    }

    public static ImageView createImageViewWithStyle(final String... style) {
        ImageView view = new ImageView();
        view.getStyleClass().addAll(style);
        return view;
    }

    /**
     * The title is used as given, and MementoApp.app applies the current application theme to the
     * dialog before it is returned.
     */
    public static Alert createThemedDialog(Alert.AlertType alertType, final String title) {
        Alert dialog = new Alert(alertType);
        dialog.setTitle(title);
        MementoApp.app.initTheme(dialog);
        return dialog;
    }

    /**
     * Pass the same binding that controls the neighbouring items, so the separator hides along
     * with them.
     */
    public static SeparatorMenuItem createSeparatorMenuItem(final ObservableValue<Boolean> visibleBinding) {
        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.visibleProperty().bind(visibleBinding);
        return separator;
    }

    /**
     * Confirmation alert titled with the "delete" string, with the trash icon loaded from the
     * classpath path below.
     */
    public static Alert createDeleteConfirmationDialog() {
        Alert dialog = createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("delete"));
        setDialogIcon(dialog, "/images/toolbar/icons8-trash-48.png");
        return dialog;
    }

}
