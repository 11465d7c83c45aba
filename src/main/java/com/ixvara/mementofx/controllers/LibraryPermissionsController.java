/*
 * Shows a library's access rights in an editable table, one row per user, group or all-users
 * entry, and sends each change back to the server. `init` must run first: it builds the table's
 * columns, loads the rows with `GetLibraryPermissionsService`, and creates the shared
 * `SetLibraryRightService` and the add-user popup that every edit handler uses. Each edit changes
 * the row's `LibraryRightModel3` in place and then restarts the one save service. The save's
 * success handler adds rows that are not yet listed, and its failure handler shows errors only
 * inside the add-user popup.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.GetLibraryPermissionsService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.ui.UserProfileCellView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PopOver;

public class LibraryPermissionsController extends BorderPane {
    public ProgressIndicator progress;
    public TableView<LibraryRightModel3> permissionsTable;
    public TableColumn<LibraryRightModel3, Object> userColumn;
    public TableColumn<LibraryRightModel3, AccessItem> readColumn;
    public TableColumn<LibraryRightModel3, AccessItem> writeColumn;
    public TableColumn<LibraryRightModel3, AccessItem> createColumn;
    public TableColumn<LibraryRightModel3, AccessItem> deleteColumn;
    public Button deleteUserButton;
    public Button addUserButton;
    /**
     * Each cell holds a copy of the row's field rights; a listener on that copy writes changes
     * back and saves the row.
     */
    public TableColumn<LibraryRightModel3, ObservableList<FieldRightModel3>> fieldsColumns;

    /**
     * Built once in `init` and reused; the save service's success handler hides it.
     */
    private PopOver addUserPopup;

    private LocalLibrary library;
    /**
     * One service instance is reused for every save, so its handlers from `init` always read
     * whichever model was passed to the latest `restart`.
     */
    private SetLibraryRightService setLibraryRightService;


    /**
     * Wires each column's value, editor and commit handler; commits call `setLibraryRightService`,
     * so edits only work once `init` has created it.
     */
    public void initPermissionTable(List<FieldTemplate> userFields) {
        // One code-3 choice per user field; with two user fields, the write and delete editors
        // gain two extra entries labelled with those fields' titles.
        ObservableList<AccessItem> allowRightsByFields = FXCollections.observableArrayList(userFields.stream().map(t -> new AccessItem(3).setConditionField(t)).collect(Collectors.toList()));

        userColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(getPermissionOwner(cellData.getValue())));
        userColumn.setCellFactory(column -> new PermissionOwnerCell());

        // A fresh `AccessItem` is built per cell; the choice box finds it among its options
        // through `AccessItem.equals`, which compares code and field.
        readColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(new AccessItem(cellData.getValue().getRead())));
        readColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(2)));
        readColumn.setOnEditCommit(event -> {
            event.getRowValue().mRead = event.getNewValue().code;
            setLibraryRightService.restart(event.getRowValue());
        });

        // `createWrite` turns a code-3 value whose condition field cannot be found into code 0, so
        // the cell shows an existing option.
        writeColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(AccessItem.createWrite(cellData.getValue(), userFields)));
        // Options are codes 1, 2 and 0, then the per-field code-3 items shared with the delete
        // column.
        writeColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(FXCollections.concat(FXCollections.observableArrayList(new AccessItem(1), new AccessItem(2), new AccessItem(0)), allowRightsByFields)));
        writeColumn.setOnEditCommit(event -> {
            event.getRowValue().mWrite = event.getNewValue().code;
            // Runs after `mWrite` is set and before the save, so the model that is sent carries a
            // condition list that matches the new code.
            commitConditions(event, "write");
            setLibraryRightService.restart(event.getRowValue());
        });

        // Create is a boolean in the model, shown as code 1 for true and 0 for false.
        createColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(new AccessItem(cellData.getValue().isCreate() ? 1 : 0)));
        createColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(0)));
        createColumn.setOnEditCommit(event -> {
            event.getRowValue().mCreate = event.getNewValue().code == 1;
            setLibraryRightService.restart(event.getRowValue());
        });

        deleteColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(AccessItem.createDelete(cellData.getValue(), userFields)));
        deleteColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(FXCollections.concat(FXCollections.observableArrayList(new AccessItem(1), new AccessItem(2), new AccessItem(0)), allowRightsByFields)));
        deleteColumn.setOnEditCommit(event -> {
            event.getRowValue().mDelete = event.getNewValue().code;
            commitConditions(event, "delete");
            setLibraryRightService.restart(event.getRowValue());
        });

        //fields columns
        fieldsColumns.setCellFactory(column -> new FieldPermissionCell());
        // Each call builds a new list with its own write-back listener.
        fieldsColumns.setCellValueFactory(cellData -> new SimpleObjectProperty<>(createFieldPermissionsList(cellData)));
    }

    /**
     * Drops every condition for this right type, then adds one only for code 3, holding the field
     * number as text. For example, choosing field number 5 for write stores ("write", "5");
     * switching back to code 1 removes it.
     */
    public void commitConditions(TableColumn.CellEditEvent<LibraryRightModel3, AccessItem> event, String rightType) {
        event.getRowValue().getConditions().removeIf(r -> rightType.equals(r.getRight()));
        if (event.getNewValue().code == 3) {
            event.getRowValue().getConditions().add(new RightConditionModel3(rightType, String.valueOf(event.getNewValue().conditionField.getNumber())));
        }
    }

    /**
     * Copies the model's fields so the table edits a separate list; on any change the listener
     * replaces the model's whole list with the copy and saves the row.
     */
    private ObservableList<FieldRightModel3> createFieldPermissionsList(TableColumn.CellDataFeatures<LibraryRightModel3, ObservableList<FieldRightModel3>> cellData) {
        ObservableList<FieldRightModel3> list = (cellData.getValue().getFields() != null ? FXCollections.observableArrayList(cellData.getValue().getFields()) : FXCollections.observableArrayList());
        list.addListener(new ListChangeListener<FieldRightModel3>() {
            @Override
            public void onChanged(Change<? extends FieldRightModel3> c) {
                cellData.getValue().getFields().clear();
                cellData.getValue().getFields().addAll(c.getList());
                setLibraryRightService.restart(cellData.getValue());
            }
        });
        return list;
    }

    /**
     * Returns a String for groups (prefixed "@") and for the all-users login, otherwise a local
     * user profile; `PermissionOwnerCell` renders by type and picks the group icon from the "@"
     * prefix.
     */
    private Object getPermissionOwner(LibraryRightModel3 rightModel) {
        if (rightModel.isRightForGroup()) {
            return "@" + rightModel.getGroup().getTitle();
        } else if ("_all_memento_users_".equals(rightModel.mUserLogin)) {
            return CommonStrings.getString("library.permissions.all");
        } else {
            return Database.DB.getUserProfile(rightModel.mUserLogin);
        }
    }

    public void init(LocalLibrary library) {
        this.library = library;
        // Only fields whose controller is a `UserFieldController` can serve as conditions for
        // write and delete rights.
        List<FieldTemplate> userFields = ModelUtils.getFields(library.getUuid()).stream().filter(t -> t.getController() instanceof UserFieldController).collect(Collectors.toList());
        initPermissionTable(userFields);

        GetLibraryPermissionsService getPermission = new GetLibraryPermissionsService(library.getUuid());
        // The spinner shows while loading, and the table is hidden until loading ends.
        progress.visibleProperty().bind(getPermission.runningProperty());
        permissionsTable.visibleProperty().bind(progress.visibleProperty().not());

        getPermission.setOnSucceeded(event -> {
            // Replaces all rows with the loaded rights.
            permissionsTable.getItems().setAll(getPermission.getValue());
        });
        getPermission.start();

        setLibraryRightService = new SetLibraryRightService(library.getUuid());
        setLibraryRightService.setOnSucceeded(event -> {
            // A save whose result is all-deny does nothing more here; the popup stays as it is and
            // no row is added.
            if (setLibraryRightService.getValue().isAllDeny()) {
                return;
            }
            Integer index = getRightModelIndex(setLibraryRightService.getValue().mUserLogin);
            // Edited rows are already in the table and were changed in place, so only a login that
            // is not yet listed is appended and selected.
            if (index == null) {
                permissionsTable.getItems().add(setLibraryRightService.getValue());
                permissionsTable.getSelectionModel().select(setLibraryRightService.getValue());
            }
            // Hidden after every save that is not all-deny, including ordinary table edits.
            addUserPopup.hide();}
        );

        FXMLLoaderHelper<AddPermissionUserController> loader = new FXMLLoaderHelper<AddPermissionUserController>("/views/add_permission_user.fxml");
        addUserPopup = new PopOver(loader.getLayout());
        // Called with the login entered in the popup; a new user starts with create allowed and
        // read, write and delete set to code 1.
        loader.getController().init(s -> {
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = s;
            rightModel.mCreate = true;
            rightModel.mRead = 1;
            rightModel.mWrite = 1;
            rightModel.mDelete = 1;
            setLibraryRightService.restart(rightModel);
        }, setLibraryRightService, addUserPopup);
        addUserPopup.setTitle(CommonStrings.getString("library.permissions.add_user"));
        addUserPopup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        // Clears any error left from an earlier attempt each time the popup opens.
        addUserPopup.setOnShowing(event -> loader.getController().setError(""));
        // Failures are reported only while the add-user popup is open; failed table edits show
        // nothing here.
        setLibraryRightService.setOnFailed(event -> {
            if (addUserPopup.isShowing()) {
                loader.getController().setError(getAddUserErrorMessage());
            }
        });

        deleteUserButton.disableProperty().bind(permissionsTable.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Server errors are mapped to the localized key "error." plus the server's message; any other
     * exception shows its own message text.
     */
    private String getAddUserErrorMessage() {
        if (setLibraryRightService.getException() instanceof MementoAPI.MementoRequestException) {
            return CommonStrings.getString("error." + ((MementoAPI.MementoRequestException) setLibraryRightService.getException()).getErrorMessage());
        } else {
            return setLibraryRightService.getException().getMessage();
        }
    }

    /**
     * Returns the position of the first row with this login, or null when no row matches.
     */
    private Integer getRightModelIndex(String login) {
        LibraryRightModel3 model = permissionsTable.getItems().stream().filter(right -> right.mUserLogin.equals(login)).findFirst().orElse(null);
        return model != null ? permissionsTable.getItems().indexOf(model) : null;
    }

    /**
     * The delete button is disabled while nothing is selected, so a row is present here; it is
     * removed from the table first, then its rights are set to 0 and false, and it is saved.
     */
    public void onDelete(ActionEvent actionEvent) {
        LibraryRightModel3 item = permissionsTable.getSelectionModel().getSelectedItem();
        permissionsTable.getItems().remove(item);
        item.mDelete = 0;
        item.mWrite = 0;
        item.mRead = 0;
        item.mCreate = false;
        setLibraryRightService.restart(item);
    }

    public void onAddUser(ActionEvent actionEvent) {
        addUserPopup.show(addUserButton);
        // Set to not detachable after it is shown.
        addUserPopup.setDetachable(false);
    }

    /**
     * The all-users entry starts with read code 1 only; if it already exists, it is selected
     * instead of being created again.
     */
    public void onAddPublic(ActionEvent actionEvent) {
        Integer index = getRightModelIndex("_all_memento_users_");
        if (index == null) {
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            //right for public use
            rightModel.mUserLogin = "_all_memento_users_";
            rightModel.mCreate = false;
            rightModel.mWrite = 0;
            rightModel.mDelete = 0;
            rightModel.mRead = 1;
            setLibraryRightService.restart(rightModel);
        }
        else {
            permissionsTable.getSelectionModel().select(index);
        }

    }

    /**
     * The value shown in a right's choice box: the right's code, plus for code 3 the user field
     * the condition refers to.
     */
    private static class AccessItem {
        private int code;
        private FieldTemplate conditionField;

        /**
         * Code 3 keeps its field only if the write condition names an existing user field;
         * otherwise the code falls back to 0.
         */
        public static AccessItem createWrite(LibraryRightModel3 right, List<FieldTemplate> usersFields) {
            AccessItem item = new AccessItem(right.getWrite());
            if (item.code == 3) {
                if (!item.setConditionField(right, "write", usersFields)) {
                    item.code = 0;
                }
            }
            return item;
        }

        /**
         * Same as `createWrite`, but for the delete right and its delete condition.
         */
        public static AccessItem createDelete(LibraryRightModel3 right, List<FieldTemplate> usersFields) {
            AccessItem item = new AccessItem(right.getDelete());
            if (item.code == 3) {
                if (!item.setConditionField(right, "delete", usersFields)) {
                    item.code = 0;
                }
            }
            return item;
        }

        public AccessItem(int code) {
            this.code = code;
        }

        /**
         * Uses the first condition for this right type and parses its text as a field number,
         * defaulting to -1. It then looks for the user field with that number and reports whether
         * a field is now set.
         */
        public boolean setConditionField(LibraryRightModel3 right, String rightType, List<FieldTemplate> usersFields) {
            List<RightConditionModel3> condition = right.getConditionsByRight(rightType);
            if (condition.size() > 0) {
                int userFieldNumber = NumberUtils.toInt(condition.get(0).getCondition(), -1);
                conditionField = usersFields.stream().filter(t -> t.getNumber() == userFieldNumber).findFirst().orElse(null);
            }
            return conditionField != null;
        }

        public AccessItem setConditionField(FieldTemplate conditionField) {
            this.conditionField = conditionField;
            return this;
        }

        /**
         * Comparing the field as well as the code lets the choice box tell apart the per-field
         * code-3 options.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AccessItem that = (AccessItem) o;
            return code == that.code &&
                    Objects.equals(conditionField, that.conditionField);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, conditionField);
        }

        @Override
        public String toString() {
            // Code 3 is labelled with the field's title; other codes use the localized
            // "library.permissions." + code string.
            if (code == 3) {
                return conditionField.getTitle();
            }
            return CommonStrings.getString("library.permissions." + code);
        }
    }

    /**
     * Shows the row's field-rights count as a link that opens the field editor.
     */
    private class FieldPermissionCell extends TableCell<LibraryRightModel3, ObservableList<FieldRightModel3>> {
        private Hyperlink link = new Hyperlink("Fields");

        @Override
        protected void updateItem(ObservableList<FieldRightModel3> item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The binding observes the list, so the label updates as field rights are added or
                // removed, for example "(2)" after the localized word for two entries.
                link.textProperty().bind(Bindings.createStringBinding(() -> CommonStrings.getString("fields") + " (" + item.size() + ")", item));
                link.setOnAction(event -> {
                    openFieldPermissionsPopup(link, item);
                });
                link.setVisited(true);
                setGraphic(link);
            }
            else {
                setGraphic(null);
            }
        }

        private void openFieldPermissionsPopup(Hyperlink link, ObservableList<FieldRightModel3> fieldsPermissions) {
            // Accounts that are not corporate get a limit dialog instead of the editor.
            if (!MementoAPI.GET.isCorporate()) {
                new CloudLimitDialog("library.permissions.fields", CommonStrings.getString("limit.permissions.field"), false).show();
                return;
            }

            FXMLLoaderHelper<EditFieldPermissionsController> loader = new FXMLLoaderHelper<>("/views/edit_field_permissions.fxml");
            // The editor gets this cell's list, so its changes fire the write-back listener from
            // `createFieldPermissionsList` and the row is saved.
            loader.getController().init(library.getUuid(), fieldsPermissions);
            PopOver popup = new PopOver(loader.getLayout());
            popup.setTitle(CommonStrings.getString("library.permissions.fields"));
            popup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
            popup.show(link);
        }
    }

    private static class PermissionOwnerCell extends TableCell<LibraryRightModel3, Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells and rows without an item are cleared so that reused cells show nothing
            // stale.
            if (empty || getTableRow().getItem() == null) {
                setText(null);
                setGraphic(null);
            } else {
                // Resets text and graphic before drawing, since a reused cell may switch between
                // the profile form and the text form.
                setText(null);
                setGraphic(null);
                if (item instanceof UserProfileModel3) {
                    // Passes the row's wait flag to the profile view.
                    setGraphic(new UserProfileCellView((UserProfileModel3)item, getTableRow().getItem().isWait(), true).getListCell());
                } else if (item instanceof String) {
                    setText(item.toString());
                    setGraphicTextGap(8);
                    // A "@" prefix means a group and gets the group icon; the all-users label gets
                    // the share icon.
                    ImageView imageView = new ImageView(new Image(item.toString().startsWith("@") ? "/images/ui/user-groups-64.png":"/images/ui/share-62.png"));
                    imageView.setFitHeight(32);
                    imageView.setFitWidth(32);
                    setGraphic(imageView);
                }
            }
        }
    }
}
