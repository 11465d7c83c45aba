/*
 * Binds a proxy and server settings dialog to a MementoClientSettings built from the app's user
 * config, so edits in the fields write straight into those settings. FXML calls initialize, which
 * creates the settings and wires the enabling rules. Host, port and auth need manual proxy, login
 * and password also need auth ticked, and the private server host needs the private server option.
 * getMementoClientSettings returns that same object afterwards with the edited values.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoClientSettings;

import java.net.Proxy;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.util.converter.NumberStringConverter;

public class ProxySettingsDialogController extends AnchorPane implements Initializable{
    public RadioButton noProxy;
    public RadioButton manualProxy;
    public TextField proxyHost;
    public TextField proxyPort;
    public CheckBox proxyAuth;
    public TextField proxyLogin;
    public TextField proxyPass;
    public RadioButton cloudServer;
    public RadioButton privateServer;
    public TextField privateServerHost;

    private MementoClientSettings mementoClientSettings;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        proxyHost.disableProperty().bind(Bindings.not(manualProxy.selectedProperty()));
        proxyPort.disableProperty().bind(Bindings.not(manualProxy.selectedProperty()));
        proxyAuth.disableProperty().bind(Bindings.not(manualProxy.selectedProperty()));

        // Login is disabled when auth is disabled or unticked, so turning off manual proxy also
        // locks the credentials.
        proxyLogin.disableProperty().bind(Bindings.or(proxyAuth.disableProperty(), Bindings.not(proxyAuth.selectedProperty())));
        proxyPass.disableProperty().bind(Bindings.or(proxyAuth.disableProperty(), Bindings.not(proxyAuth.selectedProperty())));

        mementoClientSettings = new MementoClientSettings(MementoApp.app.getUserConfig());

        proxyHost.textProperty().bindBidirectional(mementoClientSettings.host);
        proxyLogin.textProperty().bindBidirectional(mementoClientSettings.login);
        proxyPass.textProperty().bindBidirectional(mementoClientSettings.pass);
        proxyAuth.selectedProperty().bindBidirectional(mementoClientSettings.auth);

        // Grouping is off so that a port such as 8080 shows and parses as "8080", not "8,080".
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setGroupingUsed(false);
        proxyPort.textProperty().bindBidirectional(mementoClientSettings.port, new NumberStringConverter(numberFormat));

        // The radio buttons are set from the stored type before the listeners are added, so this
        // first selection writes nothing back. A type other than DIRECT or HTTP leaves both
        // unselected.
        noProxy.setSelected(mementoClientSettings.type.get() == Proxy.Type.DIRECT);
        manualProxy.setSelected(mementoClientSettings.type.get() == Proxy.Type.HTTP);

        noProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                mementoClientSettings.type.setValue(Proxy.Type.DIRECT);
            }
        });
        manualProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                mementoClientSettings.type.setValue(Proxy.Type.HTTP);
            }
        });
        privateServerHost.disableProperty().bind(cloudServer.selectedProperty());
        privateServerHost.textProperty().bindBidirectional(mementoClientSettings.privateServerHost);

        // The buttons are set from the stored flag before binding, because the bind below makes
        // the flag follow the private server button from then on.
        privateServer.setSelected(mementoClientSettings.privateServer.get());
        cloudServer.setSelected(!mementoClientSettings.privateServer.get());

        mementoClientSettings.privateServer.bind(privateServer.selectedProperty());
    }

    public MementoClientSettings getMementoClientSettings() {
        return mementoClientSettings;
    }
}
