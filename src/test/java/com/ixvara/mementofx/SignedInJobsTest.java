/*
 * Drives the main window's account jobs end to end: sign-out, account settings, password change,
 * the about box, the update check, theme, font, language and the thin build. Each test starts from
 * a signed-out program, registers a fresh account with account(...), signs in and works the UI
 * through ProgramDriver helpers, while fx(...) runs a block on the FX thread and hands back its
 * result. Checks read back the local Database, the server through MementoAPI, or the
 * config.properties file on disk. The after hook undoes the static build type, the update_site
 * property, the theme and the saved font and language, because every test shares one running
 * program.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.PASSWORD;
import static com.ixvara.mementofx.ProgramDriver.account;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.email;
import static com.ixvara.mementofx.ProgramDriver.menuItem;
import static com.ixvara.mementofx.ProgramDriver.node;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.showing;
import static com.ixvara.mementofx.ProgramDriver.signIn;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.type;
import static com.ixvara.mementofx.ProgramDriver.waitForLogin;
import static com.ixvara.mementofx.ProgramDriver.waitForMain;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetAccountSettingsService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.AccountSettingsDialog.AccountSettings;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The account jobs of the main window, against the stand-in cloud server. */
class SignedInJobsTest {

    @BeforeEach
    void signedOut() throws Exception {
        // Puts the shared program back into its signed-out state, so each test begins at the login
        // view whatever the previous test left open.
        ProgramDriver.ready();
    }

    @AfterEach
    void plainProgram() throws Exception {
        // MementoBuild.type is static, so the thin-edition test would otherwise leave every later
        // test running the thin build.
        MementoBuild.type = MementoBuild.MementoBuildType.STANDARD;
        // The main window reads update_site when it opens, so leaving it set would make later
        // sign-ins pop the update dialog.
        System.clearProperty("update_site");
        // Theme, font and language are undone on the FX thread and then written out with
        // saveUserConfig, so the next load of the login view and a later savedConfig() read both
        // see the defaults.
        fx(() -> {
            MementoApp.app.changeTheme(MementoTheme.BOOTSTRAP);
            // Removing the keys rather than writing a value leaves the program to fall back on its
            // own default font and language.
            MementoApp.app.getUserConfig().remove("theme_font");
            MementoApp.app.getUserConfig().remove("lang");
            MementoApp.app.saveUserConfig();
            return null;
        });
    }

    @Test
    void signOutReturnsToTheLoginViewAndDropsTheSavedPassword() throws Exception {
        String user = account("signout");
        // The third argument is true here, unlike the later sign-ins, so the program has a saved
        // password that the assertions below expect the sign-out to remove from the pass and
        // save_pass options.
        signIn(user, PASSWORD, true);
        waitForMain();
        clickMenu("main.menu.logout");
        Parent login = waitForLogin();
        assertFalse(MementoAPI.GET.isHaveSession());
        assertFalse(Database.DB.mainOptionsString().containsKey("pass"));
        assertFalse(Database.DB.mainOptionsString().containsKey("save_pass"));
        // The login view keeps the user name but comes back with an empty password field; the
        // lookups run on the FX thread because they read live controls.
        fx(() -> {
            assertEquals(user, ((TextField) login.lookup("#userField")).getText());
            assertEquals("", ((TextField) login.lookup("#passwordField")).getText());
            return null;
        });
    }

    @Test
    void accountSettingsSaveNameAndAvatarOnTheServer() throws Exception {
        String user = account("settings");
        signedIn(user);
        clickMenu("main.menu.account_settings");
        DialogPane form = dialog("settings.account.title");
        fx(() -> {
            // The form is prefilled from the account as the driver registered it: the login,
            // email(user) and the full name "User " followed by the login.
            assertEquals(user, ((TextField) form.lookup("#username")).getText());
            assertEquals(email(user), ((TextField) form.lookup("#email")).getText());
            assertEquals("User " + user, ((TextField) form.lookup("#fullName")).getText());
            return null;
        });
        type(form, "#fullName", "Renamed User");
        press(form, ButtonType.OK);
        // The OK button saves in the background, so the test polls the local profile instead of
        // checking right after the press.
        waitUntil("the new name kept", () -> "Renamed User".equals(Database.DB.getUserProfile(user).getName()));

        // The avatar the dialog sends: a square PNG, Base64, through the same service.
        byte[] png = png();
        // The avatar goes through the same service the dialog uses, with the PNG bytes
        // Base64-encoded; a JavaFX Service has to be started on the FX thread, hence the two fx
        // blocks.
        SetAccountSettingsService service = fx(() -> new SetAccountSettingsService(
                new AccountSettings("Renamed User", Base64.getEncoder().encodeToString(png))));
        fx(() -> {
            service.start();
            return null;
        });
        // Waits for the local profile to get an avatar, which shows that the service finished
        // before the server is asked.
        waitUntil("the avatar kept", () -> Database.DB.getUserProfile(user).getAvatar() != null);

        // Reads the profile straight from the server; its avatar is a URL, and downloading it must
        // give back exactly the bytes that were sent.
        UserProfileModel3 onServer = MementoAPI.GET.getCloudLibraries().getUserProfile();
        assertEquals("Renamed User", onServer.getName());
        try (InputStream in = new URL(onServer.getAvatar()).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    void changedPasswordSignsIn() throws Exception {
        String user = account("newpass");
        signedIn(user);
        clickMenu("main.menu.account_settings");
        DialogPane settings = dialog("settings.account.title");
        Button change = node(settings, "#changePassword .button");
        // Platform.runLater does not wait for the button's action, so the test thread stays free
        // to find the nested change-password dialog while it is open.
        Platform.runLater(change::fire);
        DialogPane form = dialog("account.change_password");
        type(form, "#currentPass", PASSWORD, "#newPass", "secret2", "#newPass2", "secret2");
        press(form, ButtonType.OK);
        // The password form counts as closed once it has left its scene or its window is no longer
        // showing.
        waitUntil("the password changed", () -> form.getScene() == null || !form.getScene().getWindow().isShowing());
        // Cancel closes the settings dialog without saving anything else, so only the new password
        // is in effect.
        press(settings, ButtonType.CANCEL);

        clickMenu("main.menu.logout");
        // Signing in with the new password, and without saving it, is the proof that the server
        // accepted the change.
        signIn(user, "secret2", false);
        waitForMain();
        assertEquals(user, MementoAPI.GET.getUserName());
    }

    @Test
    void aboutShowsVersionBuildAndTheLiteEditionOfTheFreePlan() throws Exception {
        signedIn(account("about"));
        clickMenu("main.menu.about");
        DialogPane about = dialog("about");
        fx(() -> {
            // Only the end of the version label is checked, since the text before the number comes
            // from the language resources.
            assertTrue(((Label) about.lookup("#version")).getText().endsWith(" 1.0.0"));
            assertEquals(String.format(CommonStrings.getString("build"), "100", "2026-12-15"), ((Label) about.lookup("#build")).getText());
            // The account is never marked paid, so the lite-edition marker has to be visible.
            assertTrue(about.lookup("#liteVersion").isVisible(), "an unpaid account runs the lite edition");
            return null;
        });
        // CLOSE must dismiss the about box without any further dialog.
        press(about, ButtonType.CLOSE);
        assertFalse(showing(about));
    }

    @Test
    void updateCheckOffersTheUpdateSitesNewerBuild() throws Exception {
        // Set before sign-in because the main window runs its update check as soon as it opens.
        System.setProperty("update_site", ProgramDriver.webUrl() + "/updates/");
        // The expected header is built from the same resource string the program formats, so the
        // check holds in any language.
        String offer = String.format(CommonStrings.getString("update.new_version"), "1.0.1");
        signedIn(account("update"));
        // The main window checks by itself once it opens.
        DialogPane update = dialog("update.title");
        assertEquals(offer, fx(update::getHeaderText));
        press(update, "update.ignore");
        // Ignore stores the offered build, 101, under update_ignore; the wait covers the option
        // being written asynchronously.
        waitUntil("the build skipped", () -> "101".equals(Database.DB.mainOptionsString().get("update_ignore")));

        // A check started from the menu still offers the ignored build, so the ignore option only
        // silences the automatic check when the window opens.
        clickMenu("main.menu.check_update");
        DialogPane again = dialog("update.title");
        assertEquals(offer, fx(again::getHeaderText));
        // Later closes the dialog without storing anything.
        press(again, "update.later");
        assertFalse(showing(again));
    }

    @Test
    void themeSwitchRestylesTheWindowAndIsSaved() throws Exception {
        Parent main = signedIn(account("theme"));
        clickMenu("main.menu.theme.classic");
        // The switch counts as applied once the scene's style sheet list holds classic.css, and
        // savedConfig() then proves the choice reached the file on disk.
        waitUntil("the classic style sheet", () -> main.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("/css/classic.css")));
        assertEquals("CLASSIC", savedConfig().getProperty("theme"));
        clickMenu("main.menu.theme.bootstrap");
        // Switching back checks the reverse path, so both theme values are written to the file.
        waitUntil("the flat style sheet", () -> main.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("/css/bootstrap3.css")));
        assertEquals("BOOTSTRAP", savedConfig().getProperty("theme"));
    }

    @Test
    void fontChoiceReloadsThroughTheLoginView() throws Exception {
        signedIn(account("font"));
        clickMenu("main.menu.font");
        // The font dialog is matched by its content, a list view in the stage's root, rather than
        // by a title key.
        DialogPane fonts = dialog("the font dialog", stage -> stage.getScene().getRoot().lookup(".list-view") != null);
        String family = fx(() -> {
            @SuppressWarnings("unchecked")
            ListView<String> families = (ListView<String>) fonts.lookup(".list-view");
            // The last family in the list is chosen, so the pick is one that the program did not
            // already show by default.
            families.getSelectionModel().select(families.getItems().size() - 1);
            return families.getSelectionModel().getSelectedItem();
        });
        press(fonts, ButtonType.OK);
        // Applying a font reloads the UI, which lands on the login view; its inline style must
        // name the chosen family in quotes.
        Parent login = waitForLogin();
        assertTrue(fx(login::getStyle).contains("-fx-font-family: \"" + family + "\""));
        assertEquals(family, savedConfig().getProperty("theme_font"));
    }

    @Test
    void languageChoiceReloadsThroughTheLoginView() throws Exception {
        String user = account("lang");
        signedIn(user);
        // The language names are shown in the current language, so the English run lists English
        // and German, and the German run lists Deutsch and Englisch.
        List<MenuItem> languages = fx(() -> ((Menu) menuItem("main.menu.language")).getItems());
        assertEquals(List.of("English", "German"), languages.stream().map(MenuItem::getText).collect(Collectors.toList()));
        // Fired through runLater because choosing a language reloads the program into the login
        // view, which the test waits for next.
        Platform.runLater(languages.get(1)::fire);
        Parent german = waitForLogin();
        // The German label on the login button proves the view was rebuilt with the new resources,
        // and the lang key proves it was saved.
        assertEquals("Anmelden", fx(() -> ((Button) german.lookup("#login")).getText()));
        assertEquals("de", savedConfig().getProperty("lang"));

        signedIn(user);
        languages = fx(() -> ((Menu) menuItem("main.menu.language")).getItems());
        assertEquals(List.of("Deutsch", "Englisch"), languages.stream().map(MenuItem::getText).collect(Collectors.toList()));
        // In the German list the second item is English, so this switches back and checks the
        // login button and the saved "en".
        Platform.runLater(languages.get(1)::fire);
        Parent english = waitForLogin();
        assertEquals("Sign in", fx(() -> ((Button) english.lookup("#login")).getText()));
        assertEquals("en", savedConfig().getProperty("lang"));
    }

    @Test
    void thinEditionShowsItsRestrictedMainWindow() throws Exception {
        // The build type is static and read when views are built, so the program goes back to the
        // login view before signing in to get the thin main window.
        MementoBuild.type = MementoBuild.MementoBuildType.THIN;
        fx(() -> {
            MementoApp.app.gotoLogin();
            return null;
        });
        signedIn(account("thin"));
        fx(() -> {
            // The thin main window hides the account menu and library and group creation, and its
            // help menu keeps About as the only visible item.
            assertFalse(menuItem("main.menu.account").isVisible());
            assertFalse(menuItem("library.new").isVisible());
            assertFalse(menuItem("groups.new").isVisible());
            List<MenuItem> help = ((Menu) menuItem("main.menu.help")).getItems();
            assertEquals(List.of(CommonStrings.getString("main.menu.about")),
                    help.stream().filter(MenuItem::isVisible).map(MenuItem::getText).collect(Collectors.toList()));
            return null;
        });
    }

    /**
     * Loads config.properties from the app folder on every call, so the result reflects what was
     * written to disk, not the program's config in memory.
     */
    private static Properties savedConfig() throws Exception {
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(new File(SystemUtils.getAppDir(), "config.properties"))) {
            saved.load(in);
        }
        return saved;
    }

    private static byte[] png() throws Exception {
        // A 4 by 4 image of a single colour, converted to AWT and encoded as PNG; the same byte
        // array is uploaded and then compared with the download.
        WritableImage image = new WritableImage(4, 4);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                image.getPixelWriter().setColor(x, y, Color.CORNFLOWERBLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
        return out.toByteArray();
    }
}
