/*
 * Shows a library's team members, less the excluded names, and lets the user pick from them. A
 * double-click picks the one clicked user and closes the window, Select takes every selected item,
 * and Cancel closes without changing the choice, which stays null if nothing was picked. The
 * caller reads getSelectedUsers after the window closes.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.ui.UserProfileCellView;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.jetbrains.annotations.NotNull;

public class SelectUserController extends BorderPane implements Initializable {

    @FXML
    Label emptyListLabel;
    @FXML
    ListView<UserProfileModel3> usersList;

    private List<UserProfileModel3> selectedUsers;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The empty-list label tracks the items list; a double-click counts only when a row is
        // selected.
        emptyListLabel.visibleProperty().bind(Bindings.isEmpty(usersList.getItems()));
        usersList.setCellFactory(param -> new UserListCell());
        usersList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && usersList.getSelectionModel().getSelectedItem() != null) {
                selectedUsers = Collections.singletonList(usersList.getSelectionModel().getSelectedItem());
                close();
            }
        });
    }

    public void init(String libUUID, Set<String> excludeUsers) {
        usersList.getItems().setAll(getLibraryTeamUsers(libUUID, excludeUsers));
    }

    /**
     * Takes the team of the given library, drops excluded names, maps each name to its stored
     * profile or to a new profile holding just the username, and sorts by display name.
     */
    @NotNull
    public static List<UserProfileModel3> getLibraryTeamUsers(String libUUID, Set<String> excludeUsers) {
        LibraryTeam users = Database.DB.librariesUsers().get(libUUID);
        Map<String, UserProfileModel3> profiles = Database.DB.userProfiles();

        return users.getUsers()
                .stream()
                .filter(u -> !excludeUsers.contains(u))
                .map(u -> profiles.getOrDefault(u, new UserProfileModel3().setUsername(u)))
                .sorted(Comparator.comparing(UserProfileModel3::getDisplayName))
                .collect(Collectors.toList());
    }

    public void onSelect(ActionEvent actionEvent) {
        // Keeps the selection model's own list of selected items.
        selectedUsers = usersList.getSelectionModel().getSelectedItems();
        close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    public List<UserProfileModel3> getSelectedUsers() {
        return selectedUsers;
    }

    private void close() {
        ((Stage)usersList.getScene().getWindow()).close();
    }

    /**
     * Each filled cell shows a profile view; empty cells show no graphic.
     */
    private static class UserListCell extends ListCell<UserProfileModel3> {
        @Override
        protected void updateItem(UserProfileModel3 item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(empty ? null : new UserProfileCellView(item, false, false).getListCell());
        }
    }
}
