/*
 * Runs the dialog that manages subordinate user accounts and their groups, in two tables.
 * initialize wires the cells and edit handlers, then starts a background load. The load fills both
 * tables, the id-to-title group map and the license total. Status and group edits change the row
 * in memory first and then restart a background service, whose success handler shows an auto-hide
 * notification. The group map is read by the group cells, the notification text and group
 * deletion. The license total limits user reactivation, user creation and group creation.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.AddUserGroupService;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetSlaveUserStatusService;
import com.ixvara.mementofx.client.SetUserGroupsService;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.collections.CollectionUtils;
import org.controlsfx.control.NotificationPane;

public class UsersManagerDialogController extends BorderPane implements Initializable {
    public ProgressIndicator progress;
    public TableView<MementoGetSlaveUsersCommand.SlaveUser> usersTable;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userFullNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userEmailColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, UserStatus> userStatusColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, ObservableList<Long>> userGroupColumn;
    public NotificationPane notificationPane;
    public Label licensesUsed;
    public TabPane tabPane;
    public TableView<UserGroupModel3> groupsTable;
    public TableColumn<UserGroupModel3, String> groupNameColumn;
    public TableColumn<UserGroupModel3, String> groupMembersColumn;
    public Tab usersTab;
    public Tab groupsTab;
    public HBox bottomToolbar;
    public TableColumn<UserGroupModel3, Button> deleteGroupColumn;

    private SetSlaveUserStatusService setSlaveUserStatusService = new SetSlaveUserStatusService();
    /**
     * License limit taken from the loaded storage info. It stays 0 until the first load succeeds,
     * so until then createNewUser shows the limit dialog (0 <= 0) and createNewGroup refuses.
     */
    private int totalLicenses;
    private GetSlaveUsersService getSlaveUsersService;
    private SetUserGroupsService setSlaveUserGroupsService = new SetUserGroupsService();
    /**
     * Group id to title. onLoadSlaveUsers replaces it with a new map, and groups are added and
     * removed here when created or deleted.
     */
    private Map<Long, String> groups = new LinkedHashMap<>();
    private AddUserGroupService addUserGroupService = new AddUserGroupService();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        userNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getProfile().getUsername()));
        userFullNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getProfile().getName()));
        userEmailColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getEmail()));
        // Wraps the row's flag in a new UserStatus each time. equals compares only the flag, so
        // the value matches the DELETED or ACTIVE choice in the cell's choice box.
        userStatusColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(new UserStatus(cellData.getValue().isDeleted())));
        userStatusColumn.setCellFactory(c -> new UserStatusChoiceBoxTableCell<>());
        userStatusColumn.setOnEditCommit(event -> {
            // The row flag is set before the service runs, so getActiveUsers already counts the
            // new status. The service's success handler then redraws the license label.
            event.getRowValue().setDeleted(event.getNewValue().deleted);
            setSlaveUserStatusService.restart(event.getRowValue(), event.getNewValue().deleted);
        });
        // The cell edits a fresh observable copy, so the row's own list is not changed until the
        // commit handler runs.
        userGroupColumn.setCellValueFactory(cellData -> new SimpleListProperty<>(FXCollections.observableArrayList(cellData.getValue().getGroups())));
        userGroupColumn.setCellFactory(c -> new GroupTableCell<>(groups));
        userGroupColumn.setOnEditCommit(event -> {
            // Compares as multisets and ignores order. For example, committing [2, 1] over [1, 2]
            // is treated as no change and sends no request.
            if (!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getGroups())) {
                //we are waiting for updates only!
                event.getRowValue().setGroups(new ArrayList<>(event.getNewValue()));
                // The members column is computed from the users' group lists when cells are
                // filled, so it must be refreshed after a membership change.
                groupsTable.refresh();
                setSlaveUserGroupsService.restart(event.getRowValue(), event.getNewValue());
            }
        });

        // One delete button per group row, handled by onDeleteGroup.
        deleteGroupColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"),
                "/images/toolbar/bootstrap/trash_can_outline_grey_18dp.png",
                this::onDeleteGroup));

        getSlaveUsersService = new GetSlaveUsersService();
        // Progress shows only while the load runs, and the tab pane and bottom toolbar are hidden
        // for that time through the chained bindings.
        progress.visibleProperty().bind(getSlaveUsersService.runningProperty());
        tabPane.visibleProperty().bind(progress.visibleProperty().not());
        bottomToolbar.visibleProperty().bind(tabPane.visibleProperty());

        getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
        getSlaveUsersService.start();

        setSlaveUserStatusService.setOnSucceeded(event -> {
            // The message key follows the deleted flag of the returned user, and the user's login
            // is formatted into it.
            UIUtils.showAutoHideNotifiction(notificationPane,
                    String.format(CommonStrings.getString(setSlaveUserStatusService.getValue().isDeleted() ? "user.status.deleted.message" : "user.status.active.message"),
                            setSlaveUserStatusService.getValue().getLogin()));
            updateTotalLicenses();
        });

        setSlaveUserGroupsService.setOnSucceeded(event -> {
            // An empty group list gives the excluded message with the login. Otherwise the message
            // names the login and the group titles from getGroupsText.
            UIUtils.showAutoHideNotifiction(notificationPane,
                    setSlaveUserGroupsService.getValue().getGroups().isEmpty() ? String.format(CommonStrings.getString("user.groups.excluded"), setSlaveUserGroupsService.getValue().getLogin()) :
                            String.format(CommonStrings.getString("user.groups.included"),
                                    setSlaveUserGroupsService.getValue().getLogin(), getGroupsText(setSlaveUserGroupsService.getValue().getGroups())));
        });

        groupNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getTitle()));
        // Members text is built from the current users table each time the cell value is asked
        // for.
        groupMembersColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(getUsersByGroup(cellData.getValue())));

        addUserGroupService.setOnSucceeded(event -> {
            var group = addUserGroupService.getValue();
            // The new group is added to both the table and the map. usersTable.refresh makes the
            // table recreate its cells, so the group cells are rebuilt with the new id among their
            // choices.
            groupsTable.getItems().add(group);
            groups.put(group.getId(), group.getTitle());
            UIUtils.showAutoHideNotifiction(notificationPane, String.format(CommonStrings.getString("user_manager.group.create.success"), group.getTitle()));
            usersTable.refresh();
        });
    }

    /**
     * After OK, the group is removed locally from the groups table, the map and every user's group
     * list. The server delete then runs as a background command with no success or failure
     * handler.
     */
    private void onDeleteGroup(UserGroupModel3 group) {
        var alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("users_manager.groups.delete.confirmation"), group.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            groupsTable.getItems().remove(group);
            groups.remove(group.getId());
            // Edits each user's group list in place, so later group edits compare against the
            // reduced list.
            usersTable.getItems().forEach(su -> su.getGroups().remove(group.getId()));
            usersTable.refresh();
            new CloudCommandService<>(() -> MementoAPI.GET.deleteUserGroup(group.getId())).start();
        }
    }

    public ProgressIndicator getProgress() {
        return progress;
    }

    /**
     * Comma-joined logins of the users whose group list holds this group's id. Gives an empty
     * string when no user belongs to the group.
     */
    private String getUsersByGroup(UserGroupModel3 group) {
        return usersTable.getItems().stream()
                .filter(u -> u.getGroups().contains(group.getId()))
                .map(MementoGetSlaveUsersCommand.SlaveUser::getLogin)
                .collect(Collectors.joining(", "));
    }

    /**
     * Ids with no title in the map are dropped. For example, ids [1, 5] with map {1: "A"} give
     * "A".
     */
    private String getGroupsText(Collection<Long> ids) {
        return ids.stream()
                .map(i -> groups.get(i))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }

    private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult event) {
        // Collectors.toMap throws IllegalStateException if two groups share an id.
        groups = event.getGroups().stream().collect(Collectors.toMap(UserGroupModel3::getId, UserGroupModel3::getTitle));
        usersTable.getItems().setAll(event.getUsers());
        // totalLicenses must be set before updateTotalLicenses, which formats it next to the
        // active count.
        totalLicenses = event.getStorage().getSlaveUsers();
        updateTotalLicenses();
        groupsTable.getItems().setAll(event.getGroups());
    }

    private void updateTotalLicenses() {
        var activeUsers = getActiveUsers();
        licensesUsed.setText(String.format(CommonStrings.getString("users_manager.licenses"), activeUsers, totalLicenses));
    }

    /**
     * Counts the rows whose deleted flag is false. Both the license label and the limit checks use
     * this count.
     */
    private long getActiveUsers() {
        return usersTable.getItems().stream().filter(slaveUser -> !slaveUser.isDeleted()).count();
    }

    public void createNewUser() {
        tabPane.getSelectionModel().select(usersTab);
        // Example: with 5 licenses and 5 active users, the limit dialog is shown. With 4 active
        // users, the account dialog opens, and any result reloads all users, groups and licenses.
        if (totalLicenses <= getActiveUsers()) {
            new CloudLimitDialog("create_account", CommonStrings.getString("user.limit.message"), false).show();
        } else {
            new CreateAccountDialog().setSlave(true).showAndWait().ifPresent(authPair -> {
                getSlaveUsersService.restart();
            });
        }
    }

    public void createNewGroup() {
        // No licenses means groups are not offered at all.
        if (totalLicenses == 0) {
            new CloudLimitDialog("user_manager.group.create", CommonStrings.getString("user_manager.group.not_available"), false).show();
        } else {
            tabPane.getSelectionModel().select(groupsTab);

            var textInputDialog = new TextInputDialog();
            textInputDialog.setTitle(CommonStrings.getString("user_manager.group.create"));
            textInputDialog.setGraphic(null);
            textInputDialog.setContentText(CommonStrings.getString("user_manager.group.create.hint"));
            textInputDialog.setHeaderText(null);
            // OK stays disabled while the editor is empty, so an empty name cannot be confirmed.
            textInputDialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(textInputDialog.getEditor().textProperty().isEmpty());
            textInputDialog.showAndWait().ifPresent(groupName -> {
                addUserGroupService.restart(groupName);
            });
        }
    }

    /**
     * Status value shown in the status column, rendered by its localized label.
     */
    public static class UserStatus {
        /**
         * Shared instances used as the choice box items. The remove and contains calls in
         * startEdit find them through equals.
         */
        static UserStatus DELETED = new UserStatus(true);
        static UserStatus ACTIVE = new UserStatus(false);
        private boolean deleted;

        private UserStatus(boolean deleted) {
            this.deleted = deleted;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserStatus that = (UserStatus) o;
            return deleted == that.deleted;
        }

        @Override
        public int hashCode() {
            // Hash depends only on the flag, matching equals.
            return (deleted ? 1 : 0);
        }

        @Override
        public String toString() {
            return CommonStrings.getString("user.status." + (deleted ? "deleted" : "active"));
        }
    }

    /**
     * The converter shows a group's title, or "Unknown" for ids missing from the map. The choices
     * are the map's keys at the time the cell is built.
     */
    private static class GroupTableCell<S> extends CheckComboBoxTableCell<S, Long> {
        public GroupTableCell(Map<Long, String> groups) {
            super(TextUtils.creteStringConverter(i -> groups.containsKey(i) ? groups.get(i) : "Unknown"), FXCollections.observableArrayList(groups.keySet()));
        }

        @Override
        public void startEdit() {
            super.startEdit();
        }
    }

    /**
     * An inner class, so it can read totalLicenses and getActiveUsers of the enclosing controller.
     */
    public class UserStatusChoiceBoxTableCell<S> extends ChoiceBoxTableCell<S, UserStatus> {

        public UserStatusChoiceBoxTableCell() {
            super(FXCollections.observableArrayList(UserStatus.DELETED, UserStatus.ACTIVE));
        }

        @Override
        public void startEdit() {
            super.startEdit();
            ChoiceBox<UserStatus> choiceBox = (ChoiceBox) getGraphic();
            // At or over the limit, a deleted user's choice box loses ACTIVE, so it cannot be
            // reactivated. For example, with 3 licenses and 3 active users, only DELETED is
            // offered. An active user keeps both choices. Below the limit, ACTIVE is put back if
            // an earlier edit removed it.
            if (totalLicenses <= getActiveUsers()) {
                if (getItem().deleted) {
                    choiceBox.getItems().remove(UserStatus.ACTIVE);
                }
            } else {
                if (!choiceBox.getItems().contains(UserStatus.ACTIVE)) {
                    choiceBox.getItems().add(UserStatus.ACTIVE);
                }
            }
        }
    }
}
