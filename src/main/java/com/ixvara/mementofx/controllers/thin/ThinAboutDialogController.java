/*
 * Reuses the base about dialog setup, then puts the thin build's name in both name labels and
 * removes the web link from the layout.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.AboutDialogController;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;

/**
 * About box of the thin build, under the thin build's name and without the product web link.
 */
public class ThinAboutDialogController extends AboutDialogController {

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The base setup runs first, so the changes below are not overwritten by it.
        super.initialize(location, resources);
        appNameLabel.setText(CommonStrings.getString("app_name.thin"));
        appNameLabel2.setText(CommonStrings.getString("app_name.thin"));
        webLinkLabel.setVisible(false);
        webLinkLabel.setManaged(false);
    }
}
