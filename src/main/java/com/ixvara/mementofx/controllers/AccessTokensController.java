/*
 * Shows the user's API access tokens in an editable table and keeps each change in sync with the
 * server. initialize fills the library-name map from enabled libraries the user owns, wires
 * check-box columns to access bits and a multi-select libraries column, and starts loading the
 * token list. While the list loads, a progress indicator hides the table. Edits change the token
 * object in place and restart that token's own edit service. Generated tokens are added to the
 * table only when the server answers, while a deleted row is removed before its delete command is
 * sent.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.EditAccessTokenService;
import com.ixvara.mementofx.client.ListAccessTokensService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;

import org.apache.commons.collections.CollectionUtils;
import org.controlsfx.control.CheckComboBox;

/**
 * Every flag or library change is written into the token object, and the whole token is sent
 * through that token's edit service.
 */
public class AccessTokensController extends BorderPane implements Initializable {

    public TableView<AccessToken3> tokensTable;

    public ProgressIndicator progress;

    public TableColumn<AccessToken3, String> tokenColumn;
    public TableColumn<AccessToken3, Boolean> readColumn;
    public TableColumn<AccessToken3, Boolean> writeColumn;
    public TableColumn<AccessToken3, Boolean> createColumn;
    public TableColumn<AccessToken3, Boolean> deleteColumn;
    public TableColumn<AccessToken3, ObservableList<String>> librariesColumn;
    public TableColumn<AccessToken3, Button> deleteTokenColumn;
    public TableColumn<AccessToken3, Button> copyTokenColumn;

    private ListAccessTokensService listAccessTokensService = new ListAccessTokensService();
    /**
     * Generation and each token's edits use separate instances, because restart cancels the
     * running task of the same service.
     */
    private final Map<AccessToken3, EditAccessTokenService> editServices = new IdentityHashMap<>();
    /**
     * Its succeeded handler, set in initialize, appends each generated token the server returns to
     * the table.
     */
    private EditAccessTokenService generateTokenService = new EditAccessTokenService();
    /**
     * Keeps insertion order, so "all" comes first and the owned libraries follow in sorted order.
     * The libraries cell uses this key order as its choice list.
     */
    private Map<String, String> librariesNames = new LinkedHashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // "all" must be put first because the cell's listener treats index 0 as the all-libraries
        // choice.
        librariesNames.put("all", CommonStrings.getString("search.all_libraries"));
        // Only libraries the user owns are offered; sorted() uses LocalLibrary's natural ordering.
        Database.DB.listEnabledLibraries().stream()
                .filter(LocalLibrary::isOwner)
                .sorted()
                .forEach(l->{
            librariesNames.put(l.getUuid(), l.getTitle());
        });

        // access bit flags: read = 1, write = 2, delete = 4, create = 8
        tokenColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getId()));
        tokenColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // Each check-box column reads one bit of the token's access mask. For example, access 5
        // shows read and delete checked and leaves write and create unchecked.
        readColumn.setCellValueFactory(cellData -> createAccessBooleanProperty(cellData.getValue(), 1));
        readColumn.setCellFactory(CheckBoxTableCell.forTableColumn(readColumn));
        writeColumn.setCellValueFactory(cellData -> createAccessBooleanProperty(cellData.getValue(), 2));
        writeColumn.setCellFactory(CheckBoxTableCell.forTableColumn(writeColumn));
        createColumn.setCellValueFactory(cellData -> createAccessBooleanProperty(cellData.getValue(), 8));
        createColumn.setCellFactory(CheckBoxTableCell.forTableColumn(createColumn));
        deleteColumn.setCellValueFactory(cellData -> createAccessBooleanProperty(cellData.getValue(), 4));
        deleteColumn.setCellFactory(CheckBoxTableCell.forTableColumn(deleteColumn));

        librariesColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // The cell value wraps a copy of the token's library list, so changes inside the cell do
        // not touch the token until commit copies them back.
        librariesColumn.setCellValueFactory(cellData ->
                new SimpleListProperty(FXCollections.observableArrayList(cellData.getValue().getLibraries())));
        librariesColumn.setCellFactory(column -> new LibrariesTableCell(librariesNames));
        librariesColumn.setOnEditCommit(event -> {
            // isEqualCollection compares elements with their counts and ignores order, so
            // reordering alone sends no update.
            if (!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getLibraries())) {
                event.getRowValue().getLibraries().clear();
                event.getRowValue().getLibraries().addAll(event.getNewValue());

                // Restart cancels an edit still running for the same token only.
                editServices.computeIfAbsent(event.getRowValue(), t -> new EditAccessTokenService()).restart(event.getRowValue());
            }
        });
        copyTokenColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("tokens.copy.hint"), "/images/toolbar/copy-16.png", this::onCopyToken));
        deleteTokenColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"),"/images/toolbar/bootstrap/trash_can_outline_grey_18dp.png", this::onDeleteToken));

        // getValue is read inside the handler, where it holds the token returned by the run that
        // just succeeded.
        generateTokenService.setOnSucceeded(event -> {
            tokensTable.getItems().add(generateTokenService.getValue());
        });

        // The table's visibility is the negation of the indicator's, so the table is hidden only
        // while the list loads.
        progress.visibleProperty().bind(listAccessTokensService.runningProperty());
        tokensTable.visibleProperty().bind(progress.visibleProperty().not());

        listAccessTokensService.setOnSucceeded(event -> {
            // setAll replaces every row with the list returned by the server.
            tokensTable.getItems().setAll(listAccessTokensService.getValue());
        });
        // Service.start throws IllegalStateException unless the service is READY, so initialize
        // can start this only once per controller.
        listAccessTokensService.start();
    }

    private void onCopyToken(AccessToken3 token3) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(token3.getId());
        clipboard.setContent(content);
    }

    private void onDeleteToken(AccessToken3 token) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("tokens.delete.confirmation"), token.getId()));
        // The row is removed at once, and the delete command runs on its own background service
        // started here.
        if (alert.showAndWait().get() == ButtonType.OK) {
            tokensTable.getItems().remove(token);
            new CloudCommandService<>(() -> MementoAPI.GET.deleteAccessToken(token.getId())).start();
        }
    }

    /**
     * Builds a check-box property from one access bit; on a change it sets or clears that bit on
     * the token and sends the whole token. For example, access 3 (read and write) with write
     * unchecked becomes 3 & ~2 = 1.
     */
    private SimpleBooleanProperty createAccessBooleanProperty(AccessToken3 token, int accessFlag) {
        // A new property is made each time the cell value factory runs. Its listener fires only on
        // real changes, not on the initial value.
        final SimpleBooleanProperty property = new SimpleBooleanProperty((token.getAccess() & accessFlag) != 0) ;
        property.addListener((observable, oldValue, newValue) -> {
            token.setAccess(newValue ? token.getAccess() | accessFlag : token.getAccess() & ~accessFlag);
            // Tokens are keyed by object identity, so two equal but distinct token objects get
            // separate services.
            editServices.computeIfAbsent(token, t -> new EditAccessTokenService()).restart(token);
        });
        return property;
    }

    /**
     * Multi-select cell that lists library keys but shows their titles. It shows "Unknown" for a
     * key that is no longer in the map.
     */
    private static class LibrariesTableCell extends CheckComboBoxTableCell<AccessToken3, String> {
        public LibrariesTableCell(Map<String, String> librariesNames) {
            super(TextUtils.creteStringConverter(id -> librariesNames.getOrDefault(id, "Unknown")),
                  FXCollections.observableArrayList(librariesNames.keySet()));
        }

        @Override
        public void startEdit() {
            super.startEdit();
        }

        @Override
        protected void onCustomizeChoiceBox(CheckComboBox<String> choiceBox) {
            // Keeps "all" exclusive. Checking "all" together with others clears the rest and
            // checks only index 0, and checking any other library unchecks index 0. The nested
            // events these calls raise stop there, because "all" checked alone matches neither
            // branch. Example: with A checked, checking "all" leaves only "all"; with "all"
            // checked, checking A leaves only A.
            choiceBox.getCheckModel().getCheckedItems().addListener((ListChangeListener) c -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        if (c.getAddedSubList().contains("all") && choiceBox.getCheckModel().getCheckedItems().size() > 1) {
                            choiceBox.getCheckModel().clearChecks();
                            choiceBox.getCheckModel().check(0);
                        } else if (!c.getAddedSubList().contains("all")) {
                            choiceBox.getCheckModel().clearCheck(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a default token on the client and sends it through the generation service. The row
     * appears only after the server answers.
     */
    public void generateToken() {
        AccessToken3 token = AccessToken3.createDefault();
        generateTokenService.restart(token);
    }

    public EditAccessTokenService getGenerateTokenService() {
        return generateTokenService;
    }
}
