/*
 * Fills the console list with one row for each entry that failed to push to the cloud. The rows
 * come from a map of entry id to error code for one library. Each row shows an error icon, the
 * entry's title (or its id when no entry is found), a localized message chosen by the code, and an
 * ignore link. The link deletes that entry's pending commits and removes the row.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class CloudPushErrorConsoleBuilder implements MainController.IConsoleBuilder {
    /**
     * Maps entry id to error code. The empty map here is replaced by the constructor's argument.
     */
    private Map<String, String> errorMap = new HashMap<>();
    private String libUUID;

    public CloudPushErrorConsoleBuilder(Map<String, String> errorMap, String libUUID) {
        this.errorMap = errorMap;
        this.libUUID = libUUID;
    }

    @Override
    public void customizeConsoleList(ListView list) {
        list.setCellFactory((listView) -> {
            return new ErrorListCell();
        });
        list.setItems(createErrorList());
    }

    private ObservableList<ErrorItem> createErrorList() {
        // Rows follow the map's entry-set iteration order.
        return FXCollections.observableArrayList(errorMap.entrySet().stream()
                .map(e->{
                    ErrorItem errorItem = new ErrorItem(ModelUtils.getEntry(libUUID, e.getKey()), e.getValue());
                    // The id is kept apart from the entry because the lookup can return null, and
                    // both the row label and the ignore action need it.
                    errorItem.entryId = e.getKey();
                    return errorItem;
                })
                .collect(Collectors.toList()));
    }

    @Override
    public String getConsoleTitle() {
        return CommonStrings.getString("errors");
    }

    private static class ErrorItem {
        private Entry entry;
        private String code;
        private String entryId;

        public ErrorItem(Entry entry, String code) {
            this.code = code;
            this.entry = entry;
        }
    }

    private class ErrorListCell extends ListCell<ErrorItem> {
        @Override
        protected void updateItem(ErrorItem item, boolean empty) {
            super.updateItem(item, empty);

            // The row's nodes are rebuilt on every update, and the ignore link's handler holds
            // this row's item.
            if (item != null) {
                Hyperlink ignore = new Hyperlink(CommonStrings.getString("ignore"));
                ignore.setOnAction(event -> {
                    // Ignore drops the entry's commits and then removes the row from the list
                    // view's items. The error map itself is left unchanged.
                    ModelUtils.deleteEntryCommits(libUUID, item.entryId);
                    getListView().getItems().remove(item);
                });

                HBox hBox = new HBox(5,
                        new ImageView("/images/toolbar/error-16.png"),
                        new Label((item.entry != null ? item.entry.getTitle() : item.entryId) + " :"),
                        new Label(CommonStrings.getString("sync_error." + item.code) + "."),
                        ignore);
                hBox.setAlignment(Pos.CENTER_LEFT);
                setGraphic(hBox);
            } else {
                setGraphic(null);
            }
        }
    }
}
