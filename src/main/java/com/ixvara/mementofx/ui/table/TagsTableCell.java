/*
 * Tag list cell: outside editing it inherits the button row, one button per tag. Editing swaps the
 * buttons for one text field holding the tags joined by spaces. On commit the text is split on
 * spaces, trimmed and stripped of empty pieces, so "a  b " becomes [a, b]. Autocompletion replaces
 * only the last word with the chosen suggestion. The plus button opens this editor instead of
 * calling the creator.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.TextUtils;

import impl.org.controlsfx.autocompletion.AutoCompletionTextFieldBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.TextField;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.jetbrains.annotations.NotNull;

public class TagsTableCell<E extends Entry> extends ObjectsTableCell<E, String> {

    private TextField tagsInput;
    private Callback<AutoCompletionBinding.ISuggestionRequest,Collection<String>> suggestionsProvider;

    public TagsTableCell(IObjectOpener<E,String> objectOpener,
                         Function<ObjectsTableCell<E,String>, List<String>> objectCreator,
                         Callback<AutoCompletionBinding.ISuggestionRequest,Collection<String>> suggestionsProvider) {
        // Tags are plain strings, so the name converter maps each tag to itself.
        super(TextUtils.creteStringConverter(o -> o), objectOpener, objectCreator);
        this.suggestionsProvider = suggestionsProvider;
    }



    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        super.startEdit();

        if (isEditing()) {

            // Created once with its validator, width and completion binding, then reused for later
            // edits.
            if (tagsInput == null) {
                tagsInput = new TextField();
                validator(tagsInput);
                tagsInput.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);

                //+подсказки
                new AutoCompletionTextFieldBinding<String>(tagsInput, suggestionsProvider) {
                    @Override
                    protected void completeUserInput(String completion) {
                        // With text "red gre" and completion "green" the result is "red green",
                        // caret at the end; empty text has no last term, so nothing changes.
                        List<String> tags = getTagsInputList();
                        //заменяем последний терм
                        if (tags.size() > 0) {
                            tags.set(tags.size()-1, completion);
                            tagsInput.setText(String.join(" ", tags));
                            //поправляем курсор
                            tagsInput.positionCaret(tagsInput.getText().length());
                        }
                    }
                };
                //-подсказки
            }


            // A null list is shown as empty text.
            tagsInput.setText(getItem() != null ? String.join(" ", getItem()) : "");

            tagsInput.setOnAction(event -> {
                if (isValid(tagsInput)) {
                    commitEdit(getTagsInputList());
                    event.consume();
                }
            });

            setText(null);
            setGraphic(tagsInput);
            tagsInput.requestFocus();
            tagsInput.deselect();
            // The caret goes to the end with nothing selected, so typing appends to the existing
            // tags.
            tagsInput.positionCaret(tagsInput.getText().length());
        }
    }



    @NotNull
    private List<String> getTagsInputList() {
        // Splitting on single spaces yields empty pieces for repeated spaces; the filter drops
        // them after trimming.
        List<String> list = tagsInput.getText() != null ?
                Stream.of(tagsInput.getText().split(" ")).
                map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList())
                : Collections.emptyList();
        return list;
    }


    @Override
    protected void onAddObject() {
        // Selects the row and opens the text editor; this override never calls the objectCreator
        // given to the constructor.
        getTableView().getSelectionModel().clearAndSelect(getIndex());
        getTableView().edit(getIndex(), getTableColumn());
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Restores the button view once the editor is closed.
        updateViewItem();
    }

    @Override
    public void updateItem(List<String> item, boolean empty) {
        // While editing, the text field stays as the graphic and is refilled from getItem;
        // otherwise the parent class rebuilds the button view.
        if (!isEmpty() && isEditing()) {
            if (tagsInput != null) {
                tagsInput.setText(getItem() != null ? String.join(" ", getItem()) : null);
            }
            setGraphic(tagsInput);
        } else {
            super.updateItem(item, empty);
        }
    }
}
