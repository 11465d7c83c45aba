/*
 * Lets the user write a comment and sends it in the background, attached to the selected entry or
 * under the id "root" when no entry is selected. init wires a JavaFX Service to the controls:
 * while it runs, the progress indicator takes the send button's place and the text area is locked.
 * A successful send adds the returned comment to the comments cache, clears the input and posts
 * events so other views refresh, while a failure shows an error dialog with the exception message.
 * init must be called before any send, because it creates the service.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

public class SendCommentController {
    public TextArea commentTextArea;
    public Button sendButton;
    public ProgressIndicator sendProgress;

    private AddCommentService addCommentService;
    private ReadOnlyObjectProperty<Entry> selectedEntry;
    private String libraryId;

    private final static KeyCombination sendCommentKeyComb = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN);

    /**
     * Keeps the entry property rather than its value, so each send uses whichever entry is
     * selected at that moment, not at init time.
     */
    public void init(ReadOnlyObjectProperty<Entry> selectedEntry, String libraryId) {
        this.libraryId = libraryId;
        this.selectedEntry = selectedEntry;

        addCommentService = new AddCommentService();
        addCommentService.setOnSucceeded(this::onAddComment);
        addCommentService.setOnFailed(event -> {
            Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, CommonStrings.getString("comments"));
            alert.setHeaderText(null);
            alert.setContentText(CommonStrings.getString("error") + " " + addCommentService.getException().getMessage());
            alert.show();
        });
        sendProgress.visibleProperty().bind(addCommentService.runningProperty());

        // resize the text area to fit the wrapped text
        commentTextArea.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Measures the wrapped height with an off-screen Text that uses the area's font,
            // wrapped at the area width minus fixed amounts.
            Text text = new Text();
            text.setFont(commentTextArea.getFont());
            text.setWrappingWidth(commentTextArea.getWidth() - 7 - 7 - 4);

            // Read before any text is set, this height is the one-line unit; for example, wrapped
            // text measuring 3.2 units gives 3 rows.
            Double height = text.getLayoutBounds().getHeight();
            text.setText(commentTextArea.getText());
            int rows = (int)Math.round(text.getLayoutBounds().getHeight() / height);
            // A rounded count of exactly one is set as 0 preferred rows, and every other count is
            // used as it is.
            commentTextArea.setPrefRowCount(rows == 1 ? 0 : rows);
        });
        commentTextArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // A filter sees the key before the text area handles it; Ctrl+Enter sends only when
            // there is some text, the same rule the send button's disable binding keeps.
            if (commentTextArea.getText().length() > 0 && sendCommentKeyComb.match(event)) {
                onSendComment(null);
            }
        });

        // The indicator's visibility follows the service's running state, so these bindings hide
        // the button and lock the text area for as long as a send runs.
        sendButton.visibleProperty().bind(sendProgress.visibleProperty().not());
        commentTextArea.disableProperty().bind(sendProgress.visibleProperty());
        sendButton.disableProperty().bind(commentTextArea.textProperty().isEmpty());
    }

    public void onSendComment(ActionEvent actionEvent) {
        // restart cancels any send still running and starts a new task with these values.
        addCommentService.send(libraryId, selectedEntry.get(), commentTextArea.getText());
        MementoApp.app.gaEventHit("feature", "send_comment", null);
    }

    private void onAddComment(WorkerStateEvent workerStateEvent) {
        // getValue is the comment model the finished task returned.
        LibrariesCommentsCache.GET.add(libraryId, addCommentService.getValue());
        commentTextArea.setText("");
        commentTextArea.requestFocus();
        MementoApp.app.getEventBus().post(new AddCommentEvent(libraryId, addCommentService.getValue())).now();
        // The list refresh event needs an entry, so it is posted only when one is selected.
        if (selectedEntry.get() != null) {
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(selectedEntry.get(), false).setOnlyRefreshList(true)).now();
        }
    }

    public void focusTextArea() {
        commentTextArea.requestFocus();
    }

    private static class AddCommentService extends Service<EntryCommentModel3> {
        private String libraryId;
        private Entry entry;
        private String message;

        /**
         * The values are kept in fields because createTask reads them when restart builds the next
         * task.
         */
        public void send(String libraryId, Entry entry, String message) {
            this.libraryId = libraryId;
            this.entry = entry;
            this.message = message;
            restart();
        }

        @Override
        protected Task<EntryCommentModel3> createTask() {
            return new Task<EntryCommentModel3>() {
                @Override
                protected EntryCommentModel3 call() throws Exception {
                    String entryUUID = (entry != null) ? entry.getUUID() : "root";
                    // The call yields only the new comment id, so the model below is filled in
                    // locally with the current time and the user name.
                    long commentId = MementoAPI.GET.addComment(libraryId, entryUUID, AddCommentService.this.message);

                    EntryCommentModel3 comment = new EntryCommentModel3();
                    comment.createTime = new Date().getTime();
                    comment.editTime = comment.createTime;
                    comment.entryId = entryUUID;
                    comment.author = MementoAPI.GET.getUserName();
                    comment.message = AddCommentService.this.message;
                    comment.id = commentId;

                    // The user's own comment is marked as read for this library and committed
                    // straight away.
                    Database.DB.getReadCommentIds(libraryId).add(commentId);
                    Database.DB.commit();
                    return comment;
                }
            };
        }
    }
}
