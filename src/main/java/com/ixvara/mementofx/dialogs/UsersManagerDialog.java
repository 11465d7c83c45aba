/*
 * Shows the user manager dialog. Its extra left-aligned buttons create users and groups without
 * closing the dialog, and Help and Close buttons keep their natural widths. Work is delegated to
 * the controller, whose progress indicator disables the create buttons while visible.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.UsersManagerDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class UsersManagerDialog extends DialogFXMLBase<ButtonType, UsersManagerDialogController> {

    public UsersManagerDialog(){
        super("/views/users_manager.fxml");
        setTitle(CommonStrings.getString("menu.users_manager"));
        UIUtils.setDialogIcon(this, "/images/toolbar/users-32.png");

        ButtonType addUserButton = new ButtonType(CommonStrings.getString("create_account"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(addUserButton, ButtonType.CLOSE);

        Node addUserButtonNode = getDialogPane().lookupButton(addUserButton);
        // The filter runs before the dialog's own handling, and consuming the event keeps the
        // dialog open after the controller starts creating a user.
        addUserButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().createNewUser();
            event.consume();
        });
        // Blocks repeated clicks while the controller's progress indicator is showing.
        addUserButtonNode.disableProperty().bind(getController().getProgress().visibleProperty());


        ButtonType groupsButton = new ButtonType(CommonStrings.getString("user_manager.group.create"), ButtonBar.ButtonData.LEFT);

        getDialogPane().getButtonTypes().add(groupsButton);
        Node groupButtonNode = getDialogPane().lookupButton(groupsButton);
        // Consumed for the same reason as the user button, so creating a group keeps the dialog
        // open.
        groupButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().createNewGroup();
            event.consume();
        });
        groupButtonNode.disableProperty().bind(getController().getProgress().visibleProperty());

        Button helpButtonNode = UIUtils.createHelpButton(this, "users", ButtonBar.ButtonData.HELP);
        // Uniform sizing is turned off so these buttons are not stretched to the width of the
        // longest button label.
        ButtonBar.setButtonUniformSize(helpButtonNode, false);
        Button closeButton = (Button) getDialogPane().lookupButton(ButtonType.CLOSE);
        ButtonBar.setButtonUniformSize(closeButton, false);
    }

}
