/*
 * Runs the base welcome setup, then hides four sections so that only the recent libraries remain.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.WelcomeController;

import javafx.scene.Node;

/**
 * Welcome page of the thin build: users there neither create libraries nor buy plans, and the help
 * links are not offered, so only the recent libraries remain.
 */
public class ThinWelcomeController extends WelcomeController {

    @Override
    public void init(boolean haveLibraries) {
        super.init(haveLibraries);
        hide(newLibraryBox);
        hide(fromAndroidHowTo);
        hide(liteVersion);
        hide(helpBox);
    }

    /**
     * Making the node unmanaged as well removes its layout space, so the remaining content closes
     * up.
     */
    private static void hide(Node node) {
        node.setVisible(false);
        node.setManaged(false);
    }
}
