/*
 * Drives Google sign-in through the sign-in dialog's web view. The first sign-in of an account the
 * server does not know ends on the sign-up form, with a username taken from the email. Submitting
 * that form opens the main window, signed in through Google, and stores a mark in place of a
 * password. After signing out, the same account goes straight to the main window with no sign-up.
 * googleSignIn opens the dialog, waits for the auth page to load, then fills in the email and
 * submits the form by script.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.clickLink;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.waitForLogin;
import static com.ixvara.mementofx.ProgramDriver.waitForMain;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client.commands.MementoAuthorizeCommand;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;

import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Google sign-in, through the stand-in web services' sign-in page and the stand-in cloud server. */
class GoogleSignInTest {

    @BeforeEach
    void signedOut() throws Exception {
        // Each test starts from ready(); the test then goes straight to the login view.
        ProgramDriver.ready();
    }

    @Test
    void firstGoogleSignInSignsUpWithAUsernameThenSignsIn() throws Exception {
        googleSignIn("gina@example.org");
        Parent login = waitForLogin();
        waitUntil("the sign-up form", () -> login.lookup("#googleSignUp").isVisible());
        // The suggested username is the email's part before '@'.
        assertEquals("gina", fx(() -> ((TextField) login.lookup("#gsUsername")).getText()));
        fx(() -> {
            ((Button) login.lookup("#googleSignUpButton")).fire();
            return null;
        });
        waitForMain();
        assertEquals("gina", MementoAPI.GET.getUserName());
        assertTrue(MementoAPI.GET.isGoogleSignIn());
        // The stored "pass" option holds the Google sign-in mark rather than a password.
        assertEquals(MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK, Database.DB.mainOptionsString().get("pass"));

        // Signed out, the same Google account signs in straight away.
        ProgramDriver.signedOut();
        googleSignIn("gina@example.org");
        waitForMain();
        assertEquals("gina", MementoAPI.GET.getUserName());
    }

    /** Opens the sign-in dialog from the login view and allows the account on the stand-in's page. */
    private static void googleSignIn(String email) throws Exception {
        clickLink("login.google");
        DialogPane dialog = dialog("google_sign_in");
        WebEngine page = fx(() -> ((WebView) dialog.lookup(".web-view")).getEngine());
        // The load state alone could match a page loaded earlier, so the location must also be the
        // auth path under webUrl().
        waitUntil("the sign-in page", () -> page.getLoadWorker().getState() == Worker.State.SUCCEEDED
                && page.getLocation().startsWith(ProgramDriver.webUrl() + "/o/oauth2/auth"));
        // The field is filled and the form submitted inside the page, on the FX thread.
        fx(() -> page.executeScript("document.querySelector('input[name=email]').value = '" + email + "';"
                + "document.forms[0].submit();"));
    }
}
