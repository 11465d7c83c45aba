/*
 * Holds the proxy and private-server connection settings as JavaFX properties and applies them to
 * JVM-wide network state. The constructor reads each value from a Properties object, with
 * defaults: DIRECT proxy type, port 8080 and false for both flags. save() writes all eight keys
 * into the app's user config, persists it and then calls apply(). apply() sets or clears the
 * http/https proxy system properties and the default Authenticator, then re-initialises
 * MementoAPI.GET with the host chosen by getMementoServerHost and sets the http.agent string.
 * Because apply() returns this, it can be chained straight after construction.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MementoClientSettings
{
    public ObjectProperty<Proxy.Type> type;

    public StringProperty host;

    public IntegerProperty port;

    public BooleanProperty auth;

    public StringProperty login;

    public StringProperty pass;

    public StringProperty privateServerHost;
    public BooleanProperty privateServer;
    
    public MementoClientSettings(Properties userConfig) {
        // EnumUtils.getEnum returns null when the stored name matches no Proxy.Type constant, so
        // type can hold null; apply() checks for null before comparing.
        type = new SimpleObjectProperty(EnumUtils.getEnum(Proxy.Type.class, userConfig.getProperty("proxy_type", Proxy.Type.DIRECT.name())));
        host = new SimpleStringProperty(userConfig.getProperty("proxy_host"));
        // A missing or non-numeric proxy_port falls back to 8080, so "abc" and null both give
        // 8080.
        port = new SimpleIntegerProperty(NumberUtils.toInt(userConfig.getProperty("proxy_port"), 8080));
        // BooleanUtils.toBoolean accepts words such as "true", "yes" or "on" in any case; null and
        // any other text give false.
        auth = new SimpleBooleanProperty(BooleanUtils.toBoolean(userConfig.getProperty("proxy_auth")));
        login = new SimpleStringProperty(userConfig.getProperty("proxy_login"));
        pass = new SimpleStringProperty(userConfig.getProperty("proxy_pass"));
        privateServerHost = new SimpleStringProperty(userConfig.getProperty("private_server_host", null));
        privateServer = new SimpleBooleanProperty(BooleanUtils.toBoolean(userConfig.getProperty("private_server")));
    }

    public void save(){
        Properties userConfig = MementoApp.app.getUserConfig();
        userConfig.setProperty("proxy_type", type.get().name());
        // getValueSafe turns a null property into an empty string, because Properties.setProperty
        // rejects null values.
        userConfig.setProperty("proxy_host", host.getValueSafe());
        userConfig.setProperty("proxy_port", String.valueOf(port.intValue()));
        // The flag is written as "true" or "false", which the constructor's toBoolean reads back
        // unchanged.
        userConfig.setProperty("proxy_auth", BooleanUtils.toStringTrueFalse(auth.get()));
        userConfig.setProperty("proxy_login", login.getValueSafe());
        userConfig.setProperty("proxy_pass", pass.getValueSafe());
        userConfig.setProperty("private_server_host", privateServerHost.getValueSafe());
        userConfig.setProperty("private_server", BooleanUtils.toStringTrueFalse(privateServer.get()));
        MementoApp.app.saveUserConfig();
        apply();
    }
    
    public MementoClientSettings apply(){
        // Only the HTTP type installs a proxy; DIRECT, SOCKS and a null type all take the else
        // branch, which clears the proxy settings.
        if (type.getValue() != null && type.getValue() == Proxy.Type.HTTP) {
            System.getProperties().setProperty("https.proxyHost", host.getValueSafe());
            System.getProperties().setProperty("https.proxyPort", String.valueOf(port.intValue()));
            
            System.getProperties().setProperty("http.proxyHost", host.getValueSafe());
            System.getProperties().setProperty("http.proxyPort", String.valueOf(port.intValue()));
            
            // The login and password are copied into locals when apply() runs, so the
            // Authenticator keeps those values until the next apply().
            final String proxyLogin = login.getValueSafe();
            final String proxyPass = pass.getValueSafe();
            if (auth.get()) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        // Only the proxy gets the login: a server that asks is given nothing.
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(proxyLogin, proxyPass.toCharArray());
                    }
                });
            } else {
                Authenticator.setDefault(null);
            }
        } else {
            // Removing the four proxy properties and the default Authenticator undoes an earlier
            // HTTP setup.
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
            
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
            Authenticator.setDefault(null);
        }

        // The app's "endpoint" property is used only when the private server is off.
        String defaultHost = getMementoServerHost(MementoApp.app.getProperties().getProperty("endpoint"));
        MementoAPI.GET.init(defaultHost);
        System.getProperties().setProperty("http.agent", "Memento/" + MementoApp.app.getProperties().getProperty("version"));
        return this;
    }

    public String getMementoServerHost(String defaultHost) {
        if (privateServer.get()) {
            String host =  privateServerHost.get();
            if (!host.startsWith("http")) {
                host = "http://" + host;
            }

            return host;
        } else {
            return "https://" + defaultHost;
        }
    }
}
