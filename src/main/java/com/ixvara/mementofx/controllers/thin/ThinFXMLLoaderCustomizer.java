/*
 * Replaces FXMLLoader's controller creation so that FXML naming any of six base controllers gets
 * the matching Thin subclass instead; customize must run before the loader's load call to have any
 * effect.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.AboutDialogController;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.SplashScreenController;
import com.ixvara.mementofx.controllers.WelcomeController;

import javafx.fxml.FXMLLoader;

public class ThinFXMLLoaderCustomizer {

    public void customize(final FXMLLoader loader) {
        // Matching is by exact class equality, so a subclass of a listed controller is not swapped
        // and falls through to the reflective branch.
        loader.setControllerFactory(param -> {
            if (param.equals(WelcomeController.class)) {
                return new ThinWelcomeController();
            } else if(param.equals(MainController.class)) {
                return new ThinMainController();
            } else if(param.equals(LoginController.class)) {
                return new ThinLoginController();
            } else if(param.equals(AboutDialogController.class)) {
                return new ThinAboutDialogController();
            } else if(param.equals(SplashScreenController.class)) {
                return new ThinSplashScreenController();
            } else if(param.equals(LibraryController.class)) {
                return new ThinLibraryController();
            } else {
                // Any other controller class needs an accessible no-argument constructor; a
                // failure is rethrown unchecked and aborts loading.
                try {
                    return param.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
