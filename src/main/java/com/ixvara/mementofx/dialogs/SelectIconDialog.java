/*
 * Lets the user pick an icon, either from the icon packs the controller shows or, if enabled, from
 * an image file. The pick becomes the dialog's String result. Pack icons keep their code. URL
 * icons and chosen files are loaded at 128×128, encoded as PNG and returned as "inline:" followed
 * by Base64. The dialog closes itself once a result is set, and Cancel gives null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SelectIconDialogController;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class SelectIconDialog extends DialogFXMLBase<String, SelectIconDialogController> {
    private static final Logger log = Logger.getLogger(SelectIconDialog.class.getName());

    public static final String[] FIELD_ICONS = new String[]{"field_general_flat", "field_material", "field_account_flat", "field_business_flat",
            "field_comm_flat", "field_edu_flat", "field_mult_flat", "field_net_flat", "field_files", "icon_1"};

    public static final String[] LIB_ICONS = new String[]{"flat", "old", "circle"};

    /**
     * A code that starts with this prefix is treated as an image location and inlined instead of
     * returned as is. For example, "url:" followed by a location loads only the part after the
     * four-character prefix.
     */
    public static final String URL_IMAGE_PREFIX = "url:";

    /**
     * Shorter form that always offers the browse-from-file button.
     */
    public SelectIconDialog(String[] packs, int iconSize) {
        this(packs, iconSize, true);
    }

    public SelectIconDialog(String[] packs, int iconSize, boolean iconsFromFile) {
        super("/views/select_icon_dialog.fxml");
        setTitle(CommonStrings.getString("select_icon.title"));

        // The controller calls back into the private setResult(IconImage) with each clicked icon.
        getController().init(packs, iconSize, this::setResult);

        setResizable(true);

        if (iconsFromFile) {
            ButtonType browseButton = new ButtonType(CommonStrings.getString("select_icon.custom.button"), ButtonBar.ButtonData.LEFT);
            getDialogPane().getButtonTypes().add(browseButton);

            Node browseButtonNode = getDialogPane().lookupButton(browseButton);
            // The handler consumes the event, so the browse button never closes the dialog by
            // itself. Only a chosen file does.
            browseButtonNode.addEventFilter(ActionEvent.ACTION, ae -> {
                openBrowseFiles(ae);
            });
        }

        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        // Returns null for every button, so a value comes only from the setResult calls in this
        // class.
        setResultConverter((dialogButton) -> {
            return null;
        });
    }

    /**
     * Ignores icons that are still loading in the background, meaning progress is not yet 1.
     * Inlining a URL code can fail with an I/O error or return null on a load error. In either
     * case code stays null and the dialog stays open.
     */
    private void setResult(SelectIconDialogController.IconImage iconImage) {
        if (iconImage.isBackgroundLoading() && iconImage.getProgress() != 1) {
            return;
        }

        log.log(Level.INFO, "Selected icon with code " + iconImage.getCode());

        String code = null;
        if (iconImage.getCode().startsWith(URL_IMAGE_PREFIX)) {
            try {
                code = inlineImageFromURL(iconImage.getCode().substring(URL_IMAGE_PREFIX.length()));
            } catch (IOException e) {
                log.log(Level.WARNING, "Can't encode image from url " + iconImage.getCode());
            }
        } else {
            code = iconImage.getCode();
        }

        if (code != null) {
            setResult(code);
            close();
        }
    }

    private void openBrowseFiles(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));

        // Starts in the user's home directory and shows only jpg, jpeg, png, bmp and gif files.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif"));

        File file = fileChooser.showOpenDialog(getDialogPane().getScene().getWindow());
        if (file != null) {
            try {
                setResult(inlineImageFromURL(file.toURI().toString()));
                close();
            } catch (IOException e) {
                // An I/O failure while encoding the chosen file is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        event.consume();
    }

    /**
     * Loads the image scaled to exactly 128×128, without keeping the aspect ratio and without
     * smoothing. Because loading is not in the background, isError is known at once. A good image
     * is written as PNG into memory and returned as "inline:" plus Base64; a load error returns
     * null.
     */
    private static String inlineImageFromURL(String url) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        Image img = new Image(url, 128, 128, false, false);
        if (!img.isError()) {
            ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", bao);
            return "inline:" + Base64.getEncoder().encodeToString(bao.toByteArray());
        }
        return null;
    }
}
