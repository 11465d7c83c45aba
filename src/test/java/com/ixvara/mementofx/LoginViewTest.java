/*
 * Drives the running program through the login screen and its dialogs: the splash window, a failed
 * sign-in, a remembered password, account creation, password recovery and connection settings.
 * Each test begins from ProgramDriver.ready(), then acts through ProgramDriver helpers that click
 * links, type into fields and press dialog buttons. Because results arrive asynchronously,
 * waitUntil polls for them. Node reads and asserts run inside TestApp.fx callables, which return
 * null or the value under test. Effects beyond the screen are checked too, in the MementoAPI
 * session, the database options and the saved config.properties file.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.PASSWORD;
import static com.ixvara.mementofx.ProgramDriver.account;
import static com.ixvara.mementofx.ProgramDriver.clickLink;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.email;
import static com.ixvara.mementofx.ProgramDriver.node;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.showing;
import static com.ixvara.mementofx.ProgramDriver.signIn;
import static com.ixvara.mementofx.ProgramDriver.type;
import static com.ixvara.mementofx.ProgramDriver.waitForLogin;
import static com.ixvara.mementofx.ProgramDriver.waitForMain;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start and the jobs of the login view, against the stand-in cloud server. */
class LoginViewTest {

    /**
     * Resets the program through ProgramDriver.ready() before every test. The object it returns is
     * unused here; ScriptingJobsTest calls setPaid on it.
     */
    @BeforeEach
    void signedOut() throws Exception {
        ProgramDriver.ready();
    }

    @Test
    void startShowsTheSplashThenTheLoginView() throws Exception {
        Stage splash = TestApp.splash();
        // A null splash fails the test with this message.
        assertNotNull(splash, "a window shows before the login view");
        // The expected text is the localized "version" word, a space, then 1.0.0. The splash and
        // the main window must both show exactly this string.
        String version = CommonStrings.getString("version") + " 1.0.0";
        fx(() -> {
            Parent view = splash.getScene().getRoot();
            assertTrue(view.lookup("#progress") instanceof ProgressBar);
            assertEquals(version, ((Label) view.lookup("#version")).getText());
            // The splash is inspected after it has closed: its Stage still holds the scene, so the
            // progress bar and the label stay reachable.
            assertFalse(splash.isShowing(), "the splash closes once the program is ready");
            Stage main = MementoApp.app.getMainStage();
            assertTrue(main.isShowing());
            assertEquals(CommonStrings.getString("app_name"), main.getTitle());
            assertEquals(version, ((Label) main.getScene().getRoot().lookup("#version")).getText());
            return null;
        });
    }

    @Test
    void wrongPasswordShowsTheAuthErrorUntilBack() throws Exception {
        String user = account("wrongpass");
        // The third argument, false, leaves remember-password off. The password has "not" in
        // front, so it cannot match the account's.
        signIn(user, "not" + PASSWORD, false);
        Parent login = waitForLogin();
        // The error panel appears only after the sign-in attempt finishes, so the test polls
        // instead of asserting at once.
        waitUntil("the error message", () -> login.lookup("#errorMessage").isVisible());
        fx(() -> {
            assertEquals(CommonStrings.getString("auth_error"), ((Label) login.lookup("#errorMessageLabel")).getText());
            assertFalse(MementoAPI.GET.isHaveSession());
            ((Button) login.lookup("#errorMessage .button")).fire();
            assertTrue(login.lookup("#loginFields").isVisible());
            assertFalse(login.lookup("#errorMessage").isVisible());
            return null;
        });
    }

    @Test
    void rememberedPasswordIsKeptEncryptedAndTheNextStartSignsInByItself() throws Exception {
        String user = account("remember");
        signIn(user, PASSWORD, true);
        waitForMain();
        // The options are read as a string map. save_pass is "true" because signIn was given true.
        Map<String, String> options = Database.DB.mainOptionsString();
        assertEquals(user, options.get("login"));
        assertEquals("true", options.get("save_pass"));
        // The check only confirms that the raw password text is absent from the stored value. The
        // scheme used is not examined.
        assertFalse(options.get("pass").contains(PASSWORD), "the saved password is encrypted");

        // What the program does once the splash is done, without a user at the keyboard.
        fx(() -> {
            // Logging out and going back to the login view follows the path a fresh start takes.
            // With save_pass set, the program must reach the main view as the same user with no
            // typing.
            MementoAPI.GET.logout();
            MementoApp.app.gotoLogin();
            return null;
        });
        waitForMain();
        assertEquals(user, MementoAPI.GET.getUserName());
    }

    @Test
    void createAccountChecksTheFormThenSignsIn() throws Exception {
        // Each failing OK keeps the dialog open and writes one message into #error. The checks are
        // met in turn: passwords first, then username, then e-mail.
        clickLink("login.create_account");
        DialogPane form = dialog("register");
        Label error = node(form, "#error");
        type(form, "#username", "newuser", "#fullname", "New User", "#email", "NewUser@Example.org",
                "#pass", PASSWORD, "#pass2", PASSWORD + "x");
        assertEquals("newuser@example.org", fx(() -> ((TextField) form.lookup("#email")).getText()));

        // The two passwords differ by a trailing x, so the password message shows.
        press(form, ButtonBar.ButtonData.OK_DONE);
        assertEquals(CommonStrings.getString("register.validate.pass"), fx(error::getText));
        // With the passwords now equal, a username containing a space gives the username message.
        type(form, "#pass2", PASSWORD, "#username", "new user");
        press(form, ButtonBar.ButtonData.OK_DONE);
        assertEquals(CommonStrings.getString("register.validate.username"), fx(error::getText));
        // With the username corrected, only the e-mail newuser@example is left to fail.
        type(form, "#username", "newuser", "#email", "newuser@example");
        press(form, ButtonBar.ButtonData.OK_DONE);
        assertEquals(CommonStrings.getString("register.validate.email"), fx(error::getText));

        type(form, "#email", "newuser@example.org");
        // Once every check passes, OK creates the account and signs in. The dialog closes and the
        // main view shows the new user.
        press(form, ButtonBar.ButtonData.OK_DONE);
        waitForMain();
        assertFalse(showing(form));
        assertEquals("newuser", MementoAPI.GET.getUserName());
    }

    @Test
    void lostPasswordAcceptsAKnownEmailAndNamesAnUnknownOne() throws Exception {
        // Creates an account whose address, email(user), is entered later.
        String user = account("lost");
        clickLink("login.lost_password");
        DialogPane form = dialog("lost_password.dialog.title");
        Label error = node(form, "#error");

        // An address with no account keeps the dialog open. The error shows the no_account text
        // formatted with that address.
        type(form, "#emailField", "nobody@example.org");
        press(form, ButtonType.OK);
        String noAccount = String.format(CommonStrings.getString("lost_password.dialog.no_account"), "nobody@example.org");
        waitUntil("the no-account message", () -> error.isVisible() && noAccount.equals(error.getText()));

        type(form, "#emailField", email(user));
        press(form, ButtonType.OK);
        // A known address replaces the e-mail input with the success panel, and a further OK
        // closes the dialog.
        waitUntil("the sent message", () -> form.lookup("#sendSuccess").isVisible() && !form.lookup("#emailLayout").isVisible());
        press(form, ButtonType.OK);
        assertFalse(showing(form));
    }

    @Test
    void connectionSettingsPointTheProgramAtThePrivateServer() throws Exception {
        // Starts from the cloud server: private_server is turned off and saved into the user
        // config, so the server URL must not contain 127.0.0.1.
        fx(() -> {
            MementoClientSettings cloudServer = new MementoClientSettings(MementoApp.app.getUserConfig());
            cloudServer.privateServer.set(false);
            cloudServer.save();
            return null;
        });
        assertFalse(MementoAPI.GET.getMementoServerUrl().contains("127.0.0.1"));

        // a proxy login goes to the proxy, and to no server that asks for one
        PasswordAuthentication[] asked = fx(() -> {
            // Settings built on empty Properties get an HTTP proxy with a login. After apply(),
            // the default Authenticator answers proxy requests with that login, as the two calls
            // below check.
            MementoClientSettings proxy = new MementoClientSettings(new Properties());
            proxy.type.set(Proxy.Type.HTTP);
            proxy.host.set("127.0.0.1");
            proxy.auth.set(true);
            proxy.login.set("proxyuser");
            proxy.pass.set("proxypass");
            proxy.apply();
            URL url = new URL("http://127.0.0.1:1/");
            PasswordAuthentication[] both = {
                    Authenticator.requestPasswordAuthentication("127.0.0.1", null, 8080, "http", "proxy", "basic", url, Authenticator.RequestorType.PROXY),
                    Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1, "http", "site", "basic", url, Authenticator.RequestorType.SERVER)};
            // Applies settings from empty Properties again, so the proxy set above does not stay
            // in force for the sign-in below.
            new MementoClientSettings(new Properties()).apply();
            return both;
        });
        assertEquals("proxyuser", asked[0].getUserName());
        assertNull(asked[1], "a server asking gets no proxy login");

        // The same change made through the dialog: selecting the private-server radio and typing
        // the host must update both the live server URL and the saved file.
        clickLink("login.connection_settings");
        DialogPane form = dialog("settings");
        fx(() -> {
            ((RadioButton) form.lookup("#privateServer")).setSelected(true);
            return null;
        });
        type(form, "#privateServerHost", ProgramDriver.cloudHost());
        press(form, ButtonType.OK);

        waitUntil("the program pointed at the private server",
                () -> ("http://" + ProgramDriver.cloudHost()).equals(MementoAPI.GET.getMementoServerUrl()));
        Properties saved = new Properties();
        // Reads config.properties from the app directory to confirm the dialog wrote both keys to
        // disk, not only into memory.
        try (InputStream in = new FileInputStream(new File(SystemUtils.getAppDir(), "config.properties"))) {
            saved.load(in);
        }
        assertEquals("true", saved.getProperty("private_server"));
        assertEquals(ProgramDriver.cloudHost(), saved.getProperty("private_server_host"));

        // A sign-in that succeeds here shows the program now talks to the private server.
        signIn(account("private"), PASSWORD, false);
        waitForMain();
    }
}
