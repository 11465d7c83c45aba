/*
 * Fills a user list row from a profile, choosing its two text lines by mode: pending invitation,
 * with email, or plain. The email label hides itself and frees its space whenever its text is
 * empty.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class UserProfileCellView {
    @FXML HBox listCell;
    @FXML Label name;
    @FXML Label email;
    @FXML UserAvatarView avatar;

    public UserProfileCellView(UserProfileModel3 userProfile, boolean pending, boolean displayEmail){
        new FXMLLoaderHelper<>("/views/user_list_cell.fxml", this);
        avatar.load(userProfile);

        // The bindings hide the second line, and remove it from layout, whenever its text is null
        // or empty. Every branch below relies on this.
        email.visibleProperty().bind(email.textProperty().isNotEmpty());
        email.managedProperty().bind(email.visibleProperty());

        if (pending){
            name.setText(userProfile.getUsername());
            email.setText(CommonStrings.getString("pending_user"));
        }
        else if (displayEmail) {
            name.setText(userProfile.getDisplayNameFull());
            email.setText(userProfile.getEmail());
        }
        else{
            name.setText(userProfile.getDisplayName());
            // The username is shown as the second line only when the profile has a non-empty name;
            // otherwise the line stays hidden.
            email.setText(CommonUtils.isEmpty(userProfile.getName()) ? null : userProfile.getUsername());
        }
    }

    public HBox getListCell(){
        return listCell;
    }
}
