/*
 * Pop-over for granting library access to a user: the typed name, or a double-clicked team user or
 * group from a tree, is handed to the caller's callback. For corporate accounts init starts a
 * background service that loads team users and groups into the tree. The tree and the error label
 * hide themselves while empty. The find button and progress indicator follow the caller's
 * SetLibraryRightService, and closing the user manager reloads the tree.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class AddPermissionUserController extends VBox implements Initializable {

	public TextField userName;
	public Button findButton;
	public ProgressIndicator progress;
	public Label errorMessageLabel;
	public TreeView teamTreeView;
	public Button openUserManagerButton;

	private Consumer<String> findCallback;
	private PopOver popOver;
	private GetSlaveUsersService getSlaveUsersService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

	}

	public void setError(String text) {
		errorMessageLabel.setText(text);
	}

	public void init(Consumer<String> callback, SetLibraryRightService service, PopOver popOver) {
		findCallback = callback;
		this.popOver = popOver;

		// Exactly one of the find button and the progress indicator is visible at any time,
		// switching with the service's running state.
		findButton.visibleProperty().bind(service.runningProperty().not());
		progress.visibleProperty().bind(service.runningProperty());

		// Only corporate accounts load team data; otherwise getSlaveUsersService stays null and
		// the tree has no children, so it stays hidden.
		if (MementoAPI.GET.isCorporate()) {
			getSlaveUsersService = new GetSlaveUsersService();
			getSlaveUsersService.setOnSucceeded(workerStateEvent -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
			getSlaveUsersService.start();

			if (MementoAPI.GET.isCorporateMemember()) { // если нельзя редактировать
				openUserManagerButton.setVisible(false);
				openUserManagerButton.setManaged(false);
			}
		}

		// The root is only a holder; the tree becomes visible and takes layout space once
		// onLoadSlaveUsers adds a branch under it.
		teamTreeView.setRoot(new TreeItem("root"));
		teamTreeView.visibleProperty().bind(Bindings.isNotEmpty(teamTreeView.getRoot().getChildren()));
		teamTreeView.managedProperty().bind(teamTreeView.visibleProperty());

		teamTreeView.setOnMouseClicked(event -> {
			// Reacts to double clicks only; branch headers hold plain strings, which
			// onSelectTeamItem ignores.
			if(event.getClickCount() == 2) {
				if (teamTreeView.getSelectionModel().getSelectedItem() != null)
					onSelectTeamItem(((TreeItem)teamTreeView.getSelectionModel().getSelectedItem()).getValue());
			}

		});

		errorMessageLabel.visibleProperty().bind(errorMessageLabel.textProperty().isNotEmpty());
		errorMessageLabel.managedProperty().bind(errorMessageLabel.visibleProperty());
	}

	private void onSelectTeamItem(Object value) {
		// Users are passed by login, groups as "@" plus the title, so a group titled Sales arrives
		// as "@Sales" and the callback can tell the two apart.
		if (value instanceof TreeItemUserValue)
			findCallback.accept(((TreeItemUserValue)value).user.getLogin());
		else if (value instanceof TreeItemGroupValue)
			findCallback.accept("@" + ((TreeItemGroupValue)value).group.getTitle());
	}

	private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult value) {
		// Clearing first makes a reload after restart replace the branches instead of adding
		// duplicates.
		teamTreeView.getRoot().getChildren().clear();

		TreeItem teamUsersRoot = new TreeItem(CommonStrings.getString("team_users"));
		teamUsersRoot.setExpanded(true);
		// Deleted users are left out of the list.
		teamUsersRoot.getChildren().setAll(value.getUsers().stream().filter(u -> !u.isDeleted())
				.map(u -> new TreeItem(new TreeItemUserValue(u))).collect(Collectors.toList()));
		teamTreeView.getRoot().getChildren().add(teamUsersRoot);

		// Corporate members see only the users branch; the groups branch is added for other
		// corporate accounts.
		if (!MementoAPI.GET.isCorporateMemember()) {
			TreeItem teamGroupsRoot = new TreeItem(CommonStrings.getString("team_groups"));
			teamGroupsRoot.setExpanded(true);
			teamGroupsRoot.getChildren().setAll(value.getGroups().stream()
					.map(g -> new TreeItem(new TreeItemGroupValue(g))).collect(Collectors.toList()));
			teamTreeView.getRoot().getChildren().add(teamGroupsRoot);
		}
	}


	public void openUsersManager(ActionEvent actionEvent) {
		UsersManagerDialog dialog = new UsersManagerDialog();
		dialog.showAndWait();

		// Reloads the team tree after the manager closes, only when the service was created for a
		// corporate account.
		if (getSlaveUsersService != null)
			getSlaveUsersService.restart();
	}

	public void onCancel(ActionEvent actionEvent) {
		popOver.hide();
	}

	public void onFind(ActionEvent actionEvent) {
		findCallback.accept(userName.getText());
	}

	/**
	 * Wraps a user so the tree shows the full display name through toString while onSelectTeamItem
	 * can still reach the login.
	 */
	private static class TreeItemUserValue {

		private MementoGetSlaveUsersCommand.SlaveUser user;

		public TreeItemUserValue(MementoGetSlaveUsersCommand.SlaveUser user) {
			this.user = user;
		}

		@Override
		public String toString() {
			return user.getProfile().getDisplayNameFull();
		}
	}

	/**
	 * Wraps a group so the tree shows its title and onSelectTeamItem can recognise it as a group.
	 */
	private static class TreeItemGroupValue {

		private UserGroupModel3 group;

		public TreeItemGroupValue(UserGroupModel3 group) {
			this.group = group;
		}

		@Override
		public String toString() {
			return group.getTitle();
		}
	}
}
