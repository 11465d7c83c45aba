/*
 * Base for dialogs whose content is an FXML layout. The constructor loads the given resource with
 * the UI string bundle, keeps the loader's controller for subclasses and applies the app theme.
 * Subclasses must call super with the resource before using getController().
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoBuild;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.utils.UIUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Pane;

public class DialogFXMLBase<R, C> extends Dialog<R> {

    private C controller;

    public C getController(){
        return controller;
    }

    public DialogFXMLBase(String resource){
        FXMLLoader loader;
        Pane layout;
        try {
            loader = new FXMLLoader(getClass().getResource(resource));
            loader.setResources(UIUtils.getStringResourceBundle());

            if(MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
                new ThinFXMLLoaderCustomizer().customize(loader);
            }

            layout = loader.load();
        } catch(IOException e) {
            // An I/O failure while loading is rethrown unchecked, so construction fails instead of
            // leaving the dialog without content.
            throw new RuntimeException(e);
        }

        controller = loader.getController();
        getDialogPane().setContent(layout);

        MementoApp.app.initTheme(this);
    }
}
