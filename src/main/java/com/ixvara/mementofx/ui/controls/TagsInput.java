/*
 * Flow pane that edits a list of string tags, showing each tag as a removable chip followed by a
 * text field for new ones. Text reaches the list when the user types a space, presses Enter or
 * accepts an autocompletion suggestion. The field is then cleared later on the FX thread. A list
 * listener keeps the children in step with the list: child i is the chip for tag i, and the text
 * field stays after all chips.
 */
package com.ixvara.mementofx.ui.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class TagsInput extends FlowPane {

    private final ObservableList<String> tags;
    private final TextField inputTextField;

    public ObservableList<String> getTags() {
        return tags;
    }

    public TagsInput() {
        super(Orientation.HORIZONTAL, 5, 5);

        this.getStyleClass().setAll("tag-input");

        tags = FXCollections.observableArrayList();

        inputTextField = new TextField();
        inputTextField.setMaxWidth(Double.MAX_VALUE);
        inputTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Any space splits the text into tags and skips empty pieces, so "red  blue" gives
            // "red" and "blue". The clear is deferred so the text isn't changed inside its own
            // change listener. The later clear arrives here as empty text and does nothing.
            if (!newValue.isEmpty() && newValue.contains(" ")) {
                for (String tag : newValue.split(" ")) {
                    if (!tag.isEmpty()) {
                        tags.add(tag);
                    }
                }
                Platform.runLater(inputTextField::clear);
            }
        });

        inputTextField.setOnAction(event -> {
            // Enter adds the whole text as one tag without splitting it.
            tags.add(inputTextField.getText());
            Platform.runLater(inputTextField::clear);
        });

        tags.addListener((ListChangeListener<String>) change -> {
            while (change.next()) {
                if (change.wasPermutated()) {
                    // Reorder the tag nodes to follow the permuted tags
                    ArrayList<Node> newSublist = new ArrayList<>(change.getTo() - change.getFrom());
                    for (int i = change.getFrom(), end = change.getTo(); i < end; i++)
                        newSublist.add(null);
                    // getPermutation(i) is the new index of the element at old index i, so with a
                    // range of 0 to 3 and permutation(0) = 2 the first chip lands in the third
                    // slot.
                    for (int i = change.getFrom(), end = change.getTo(); i < end; i++)
                        newSublist.set(change.getPermutation(i), getChildren().get(i));
                    // The old range is cleared and the reordered chips are reinserted at the same
                    // start.
                    getChildren().subList(change.getFrom(), change.getTo()).clear();
                    getChildren().addAll(change.getFrom(), newSublist);
                } else {
                    // Removed tags drop the chips at the same indices, counted from getFrom.
                    if (change.wasRemoved())
                        getChildren().subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
                    // New chips go in at their tags' indices, which always lie before the text
                    // field.
                    if (change.wasAdded())
                        getChildren().addAll(change.getFrom(),
                                change.getAddedSubList().stream().map(Tag::new).collect(Collectors.toList()));
                }
            }
        });

        this.getChildren().add(inputTextField);

        // The field's minimum width follows the pane's wrap length.
        inputTextField.minWidthProperty().bind(prefWrapLengthProperty());
    }

    /**
     * Accepting a suggestion adds the completed text as a tag; returns this so calls can chain.
     */
    public TagsInput setSuggestionProvider(Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionProvider) {
        TextFields.bindAutoCompletion(inputTextField, suggestionProvider)
                .setOnAutoCompleted(event -> {
                    tags.add(inputTextField.getText());
                    Platform.runLater(inputTextField::clear);
                });
        return this;
    }

    public TextField getInputTextField() {
        return inputTextField;
    }

    public void setHint(String hint) {
        inputTextField.setPromptText(hint);
    }

    /**
     * Chip for one tag: its text plus a button that removes the tag from the list, and the list
     * listener then removes the chip.
     */
    private class Tag extends HBox {

        public Tag(String tag) {
            this.getStyleClass().setAll("tag");

            Button removeButton = new Button();
            // Removes by value, so with duplicate tags the first equal entry and its chip go,
            // which may not be this chip.
            removeButton.setOnAction(evt -> tags.remove(tag));
            removeButton.setFocusTraversable(false);
            removeButton.getStyleClass().add("transparent-button");

            removeButton.setGraphic(new ImageView("/images/toolbar/bootstrap/close_grey_18dp.png"));


            Text text = new Text(tag);
            HBox.setMargin(text, new Insets(0, 0, 0, 12));
            this.getChildren().addAll(text, removeButton);
        }
    }
}
