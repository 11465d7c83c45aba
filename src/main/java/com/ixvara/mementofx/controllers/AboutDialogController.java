/*
 * Fills the About dialog's labels once FXML has injected them. The labels show the app version and
 * build from the app properties, the Java runtime version, the VM name and the heap limit. The
 * lite label is shown only for the lite app, and a link action opens the product site.
 * getBuildString is static and reads only app-wide state, so it works without a dialog instance.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.HyperlinkLabel;

public class AboutDialogController extends AnchorPane implements Initializable {
    public Label version;
    public Label build;
    public Label jre;
    public Label jvm;
    public Label liteVersion;
    public Label heap;
    public ImageView appLogoImageView;
    public Label appNameLabel;
    public Label appNameLabel2;
    public HyperlinkLabel webLinkLabel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        version.setText("Memento Database Desktop " + MementoApp.app.getProperties().getProperty("version"));
        build.setText(getBuildString());
        jre.setText("JRE: " + System.getProperty("java.version"));
        jvm.setText("JVM: " + ManagementFactory.getRuntimeMXBean().getVmName());
        // maxMemory is the JVM's heap limit, not current use. byteCountToDisplaySize rounds down
        // to whole units, so for example 1.9 GB shows as 1 GB.
        heap.setText("Memory: " + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory()));
        liteVersion.setVisible(MementoApp.app.isLite());
    }

    public static String getBuildString() {
        // The localized "build" pattern receives the build number as its first argument and the
        // build time as its second.
        return String.format(CommonStrings.getString("build"),
                MementoApp.app.getProperties().getProperty("build_number"),
                MementoApp.app.getProperties().getProperty("build_time"));
    }

    public void openMementoSite(ActionEvent actionEvent) {
        URIUtils.openURI("http://product-site.example");
    }
}
