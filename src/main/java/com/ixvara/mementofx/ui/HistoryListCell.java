/*
 * List cell for an entry's revision history that builds its row from an FXML layout. Each row
 * shows the revision time, a "current" marker and a localized line naming the author. For edits,
 * that line also gives the number of changed fields.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class HistoryListCell extends ListCell<EntryRevision> {

    @Override
    protected void updateItem(EntryRevision item, boolean empty) {
        super.updateItem(item, empty);

        // A new view is loaded for every update. Null items clear the graphic and any context
        // menu.
        if (item != null){
            setGraphic(new HistoryListCellView(item).listCell);
        }
        else{
            setContextMenu(null);
            setGraphic(null);
        }
    }

    public static class HistoryListCellView{

        @FXML HBox listCell;
        @FXML Label changed;
        @FXML Label currentVersion;
        @FXML Label time;

        public HistoryListCellView(EntryRevision revision){
            // The @FXML fields are read right after this call, so the helper must have injected
            // them from the layout.
            new FXMLLoaderHelper<>("/views/history_list_cell.fxml", this);

            currentVersion.setVisible(revision.isCurrent());
            // The marker also becomes unmanaged, so it takes no space on revisions that are not
            // current.
            currentVersion.setManaged(revision.isCurrent());
            // revision.getTime() is used as epoch milliseconds and formatted with the default
            // locale's medium date and time styles.
            time.setText( DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(revision.getTime())));

            if (revision.isOrigin())
                changed.setText(String.format(CommonStrings.getString("revision.action.create"), revision.getAuthor()));
            else
                changed.setText(String.format(CommonStrings.getString("revision.action.edit"), revision.getAuthor()) + " " +
                        TextUtils.plural("fields.count", revision.getChangedFields().size()));
        }
    }
}
