/*
 * Checks what the cloud server answers through the program's own client: bad credentials, a client
 * version it rejects, and the plan each account reports. Each test first puts the program back to
 * signed out with ready(), then signs in directly through MementoAPI.GET and, where the UI must
 * react too, through the login window. State that is shared across the whole program, such as a
 * system property, the client version or an account's paid flag, is changed inside try and put
 * back in finally, so later tests see the program as it was.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.PASSWORD;
import static com.ixvara.mementofx.ProgramDriver.account;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.signIn;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.waitForLogin;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoAPI.MementoRequestException;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.resources.CommonStrings;

import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cloudserver.CloudServer;

/** The stand-in cloud server's rules that the sign-in jobs rest on, met through the program's client. */
class CloudServerRulesTest {

    private CloudServer cloud;

    @BeforeEach
    void signedOut() throws Exception {
        // Runs before every test and keeps the server handle that ready() returns, which the
        // paid-plan test needs in order to flip an account's plan.
        cloud = ProgramDriver.ready();
    }

    @Test
    void badCredentialsAre503() throws Exception {
        String user = account("creds");
        // A wrong password and an unknown login must both fail with the same code. Neither failure
        // may leave a session behind, which the last assertion checks.
        assertEquals(503, assertThrows(MementoRequestException.class, () -> MementoAPI.GET.auth(user, "wrong")).getResponseCode());
        assertEquals(503, assertThrows(MementoRequestException.class, () -> MementoAPI.GET.auth("nosuchuser", PASSWORD)).getResponseCode());
        assertFalse(MementoAPI.GET.isHaveSession());
    }

    @Test
    void anOlderClientIs505AndIsAskedToUpdate() throws Exception {
        String user = account("old");
        // Keeps the program's real version so that finally can restore it. Without this, every
        // later sign-in would still be rejected as an old client.
        String version = MementoApp.app.getProperties().getProperty("version");
        try {
            // The login window's update dialog needs an update site. This points it at the test
            // web server, and the property is cleared in finally because it is global to the JVM.
            System.setProperty("update_site", ProgramDriver.webUrl() + "/updates/");
            // Reports 0.0.0 to the server through the client settings, so the direct auth below
            // gets the rejection code and the UI sign-in shows the old-version error.
            clientVersion("0.0.0");
            assertEquals(505, assertThrows(MementoRequestException.class, () -> MementoAPI.GET.auth(user, PASSWORD)).getResponseCode());
            signIn(user, PASSWORD, false);
            Parent login = waitForLogin();
            waitUntil("the error message", () -> login.lookup("#errorMessage").isVisible());
            assertEquals(CommonStrings.getString("old_version_error"), fx(() -> ((Label) login.lookup("#errorMessageLabel")).getText()));
            // Closes the update dialog that the rejection opens with its "later" choice, so that
            // no modal window is left over for the next test.
            press(dialog("update.title"), "update.later");
        } finally {
            System.clearProperty("update_site");
            clientVersion(version);
        }
        // Signs in again after the real version is restored. This shows that the rejection came
        // from the version alone and not from the account.
        MementoAPI.GET.auth(user, PASSWORD);
    }

    @Test
    void everyAccountIsOnTheFreePlanAndRunsLite() throws Exception {
        String user = account("free");
        MementoAPI.GET.auth(user, PASSWORD);
        UserStorageModel3 storage = MementoAPI.GET.getCloudLibraries().getUserStorage();
        assertEquals("FREE", storage.getPlan());
        assertEquals("lite", storage.getDesktopVersion());
        assertFalse(MementoAPI.GET.isCorporate());
        MementoAPI.GET.logout();

        signedIn(user);
        assertTrue(MementoApp.app.isLite());
    }

    @Test
    void aPaidAccountIsNotLite() throws Exception {
        String user = account("paid");
        // The paid flag lives on the server account. Resetting it in finally keeps the account on
        // the free plan even if an assertion fails part-way.
        cloud.setPaid(user, true);
        try {
            MementoAPI.GET.auth(user, PASSWORD);
            UserStorageModel3 storage = MementoAPI.GET.getCloudLibraries().getUserStorage();
            assertEquals("TEAMX5", storage.getPlan());
            assertEquals("full", storage.getDesktopVersion());
            assertTrue(MementoAPI.GET.isCorporate());
            MementoAPI.GET.logout();

            signedIn(user);
            assertFalse(MementoApp.app.isLite());
        } finally {
            cloud.setPaid(user, false);
        }
    }

    /** The version the program reports to the server (its app properties, applied with the client settings). */
    private static void clientVersion(String version) throws Exception {
        // Runs on the FX thread. It first writes the version into the app properties and only then
        // applies fresh client settings from the user config, so the order matters. The callable
        // returns null only because fx needs a value.
        fx(() -> {
            MementoApp.app.getProperties().setProperty("version", version);
            new MementoClientSettings(MementoApp.app.getUserConfig()).apply();
            return null;
        });
    }
}
