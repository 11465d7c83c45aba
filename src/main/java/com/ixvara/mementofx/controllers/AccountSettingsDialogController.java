/*
 * Backs the account settings form. init fills the avatar, name, username and email from a profile,
 * and hides the password change for Google sign-in. A picked image is scaled to fit 256 pixels,
 * cropped to a centered square and shown. The caller later reads it as a Base64 PNG, along with
 * the trimmed full name.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.ChangePasswordDialog;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

public class AccountSettingsDialogController extends GridPane {

    public UserAvatarView avatar;
    public TextField fullName;
    public TextField username;
    public TextField email;
    public VBox changePassword;

    private Image avatarImage;

    public void init(UserProfileModel3 userProfileModel) {
        avatar.load(userProfileModel);
        fullName.setText(userProfileModel.getName());
        changePassword.setVisible(!MementoAPI.GET.isGoogleSignIn());
        username.setText(userProfileModel.getUsername());
        email.setText(userProfileModel.getEmail());
    }

    public void onUploadAvatar(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png")
        );
        File file = fileChooser.showOpenDialog(avatar.getScene().getWindow());
        if (file != null) {
            // With preserveRatio set, the image is scaled to fit within 256x256 while keeping its
            // shape, and smooth filtering is used.
            avatarImage = new Image(file.toURI().toString(), 256, 256, true, true);
            PixelReader pixelReader = avatarImage.getPixelReader();
            int width = (int) avatarImage.getWidth();
            int height = (int) avatarImage.getHeight();

            // Crops a centered square whose side is the shorter dimension. Example: a 256x192
            // image gives x offset (256-192)/2 = 32 and a 192x192 square. A square image takes the
            // second branch with offset 0.
            avatarImage = width > height ? new WritableImage(pixelReader, (width - height) / 2, 0, height, height) :
                                           new WritableImage(pixelReader, 0, (height - width) / 2, width, width);

            avatar.getChildren().clear();
            avatar.load(avatarImage);
        }
    }

    public Image getAvatarImage() {
        return avatarImage;
    }

    /**
     * Returns null both when no image was picked and when PNG encoding fails, so a null result
     * cannot tell the two apart.
     */
    public String getAvatar() {
        if (avatarImage != null) {
            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // Passing null to fromFXImage makes it allocate a new BufferedImage for the
                // conversion.
                ImageIO.write(SwingFXUtils.fromFXImage(avatarImage, null), "png", bao);
                return Base64.getEncoder().encodeToString(bao.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getFullName() {
        // Blank or whitespace-only input becomes null; any other text is trimmed.
        return StringUtils.trimToNull(fullName.getText());
    }

    public void onChangePassword(ActionEvent actionEvent) {
        new ChangePasswordDialog().showAndWait();
    }
}
