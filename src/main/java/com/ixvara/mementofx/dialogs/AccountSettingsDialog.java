/*
 * Edits the account's full name and avatar. The controller is filled from the given profile, and
 * OK turns its current values into an AccountSettings result. Cancel makes the converter return
 * null, so showAndWait yields an empty Optional.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.controllers.AccountSettingsDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class AccountSettingsDialog extends DialogFXMLBase<AccountSettingsDialog.AccountSettings, AccountSettingsDialogController> {

    /**
     * Plain value carrying the edited name and avatar out of the dialog. It has only getters, so
     * fields are fixed after construction.
     */
    public static class AccountSettings {
        private String fullName;
        private String avatar;

        public AccountSettings(String fullName, String avatar) {
            this.fullName = fullName;
            this.avatar = avatar;
        }

        public String getFullName() {
            return fullName;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public AccountSettingsDialog(UserProfileModel3 userProfileModel) {
        super("/views/account_settings_dialog.fxml");
        setTitle(CommonStrings.getString("settings.account.title"));
        UIUtils.setDialogIcon(this, "/images/toolbar/gender_neutral_user_32px.png");
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        getController().init(userProfileModel);
        // The controller is read when a button is pressed, so the result reflects the user's
        // edits, not the initial profile.
        setResultConverter(param -> param == ButtonType.OK ? new AccountSettings(
                getController().getFullName(),
                getController().getAvatar()) : null);
    }
}
