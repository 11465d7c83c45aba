/*
 * Checks the server's refusal rules and how the views present them, against a CloudServer started
 * fresh for each test. Calls made through MementoAPI.GET must throw MementoRequestException with a
 * given response code and error string, which assertRefused checks together. Tests cover the free
 * plan's refusals, what an access token may hold and who may touch it, and the licence limit on
 * active team users. UI steps run on the FX thread through fx and the ProgramDriver and
 * TeamFixture helpers.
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
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.type;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TeamFixture.cell;
import static com.ixvara.mementofx.TeamFixture.clickButton;
import static com.ixvara.mementofx.TeamFixture.popup;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand.SlaveUser;
import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoAPI.MementoRequestException;
import com.ixvara.mementofx.controllers.UsersManagerDialogController.UserStatus;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cloudserver.CloudServer;

/** The rules behind the team and account jobs: refusal codes, what a token grants, the licence limit. */
class TeamRulesTest {

    /**
     * Server handle for each test; used to mark the licence test's owner as paid.
     */
    private CloudServer cloud;

    @BeforeEach
    void signedOut() throws Exception {
        cloud = ProgramDriver.ready();
    }

    @Test
    void refusalsCarryTheirCodesAndTheViewsShowThem() throws Exception {
        String owner = account("codes");
        // A second account with the same prefix. It owns nothing and is the valid target for
        // rights.
        String other = account("codes");
        signedIn(owner);
        LocalLibrary library = TeamFixture.library("Codes", "Title:ft_string");
        // On the free plan, registering a team member or adding a group is refused with 403 and
        // team_plan_required.
        assertRefused(403, "team_plan_required", () -> MementoAPI.GET.register("teamless" + System.nanoTime() % 100000, PASSWORD, "t@example.org", true, null));
        assertRefused(403, "team_plan_required", () -> MementoAPI.GET.addUserGroup("Sales"));
        assertRefused(404, "token_not_found", () -> MementoAPI.GET.deleteAccessToken("nosuchtoken"));
        // right(owner) grants read only. Giving the library's owner a right on their own library
        // is refused with 400.
        assertRefused(400, "user_is_owner", () -> MementoAPI.GET.setRight(library.getUuid(), right(owner)));
        LibraryRightModel3 withFields = right(other);
        // A right that is otherwise valid, with a single field right added (field 1, right 0),
        // turns into a team-plan refusal on the free plan.
        withFields.getFields().add(new FieldRightModel3(1, 0));
        assertRefused(403, "team_plan_required", () -> MementoAPI.GET.setRight(library.getUuid(), withFields));

        // the add-user popup shows the code's string; the free plan's field rights show the limit
        TableView<LibraryRightModel3> table = TeamFixture.permissions(library);
        DialogPane pane = fx(() -> (DialogPane) table.getScene().getRoot());
        fx(() -> { ((Button) pane.lookup("#addUserButton")).fire(); return null; });
        Parent add = popup("#userName");
        // Each failed lookup shows the localised string keyed "error." plus the code in the
        // popup's label. The popup stays open, so the next name is typed into the same field.
        for (String[] userAndCode : new String[][]{{"nobody", "user_not_found"}, {owner, "user_is_owner"}}) {
            type(add, "#userName", userAndCode[0]);
            fx(() -> { ((Button) add.lookup("#findButton")).fire(); return null; });
            waitUntil("the error " + userAndCode[1], () -> CommonStrings.getString("error." + userAndCode[1])
                    .equals(((Label) add.lookup("#errorMessageLabel")).getText()));
        }
        type(add, "#userName", other);
        fx(() -> { ((Button) add.lookup("#findButton")).fire(); return null; });
        waitUntil("the row", () -> table.getItems().size() == 1);
        TeamFixture.noPopups();
        Hyperlink fields = fx(() -> (Hyperlink) cell(table, 5, 0).getGraphic());
        // Queued without waiting, because firing the link shows a dialog that the next line must
        // find and close.
        javafx.application.Platform.runLater(fields::fire);
        DialogPane limit = dialog("library.permissions.fields");
        // On the free plan the fields link shows a limit dialog instead of the field permissions
        // table.
        assertEquals(CommonStrings.getString("limit.permissions.field"), fx(limit::getContentText));
        press(limit, ButtonType.CLOSE);
        press(pane, ButtonType.CLOSE);
    }

    @Test
    void aTokenGrantsItsOwnersLibrariesWithTheBitsItWasSavedWith() throws Exception {
        String owner = account("grant");
        signedIn(owner);
        LocalLibrary library = TeamFixture.library("Granted", "Title:ft_string");
        AccessToken3 token = AccessToken3.createDefault();
        // 2 | 8 = 10, the write and create bits.
        token.setAccess(2 | 8);
        // Replaces the default library entry at index 0 with this library's uuid.
        token.getLibraries().set(0, library.getUuid());
        // The token has no id before this call, and the returned id is kept so the second account
        // can try it below.
        String id = MementoAPI.GET.editAccessToken(token).getId();

        // the dialog shows write and create, not read or delete, for that library only
        clickMenu("main.menu.access_tokens");
        DialogPane pane = dialog("tokens");
        TableView<AccessToken3> table = node(pane, "#tokensTable");
        waitUntil("the token listed", () -> table.isVisible() && table.getItems().size() == 1);
        // Checkbox columns 1 to 4 map to bits 1, 2, 8 and 4, so a mask of 10 ticks only columns 2
        // and 3.
        assertEquals(List.of(false, true, true, false), fx(() -> List.of(1, 2, 3, 4).stream()
                .map(c -> ((CheckBox) cell(table, c, 0).getGraphic()).isSelected()).toList()));
        assertEquals("Granted", fx(() -> cell(table, 5, 0).getText()));
        press(pane, ButtonType.CLOSE);

        // bits beyond read|write|delete|create, and libraries the owner has no right to, are refused
        AccessToken3 tooMuch = AccessToken3.createDefault();
        // 16 is the first bit past 1 | 2 | 4 | 8 = 15.
        tooMuch.setAccess(16);
        assertRefused(400, "bad_request", () -> MementoAPI.GET.editAccessToken(tooMuch));
        clickMenu("main.menu.logout");

        // A second account signs in; the library made above is not theirs.
        signedIn(account("grant"));
        AccessToken3 foreign = AccessToken3.createDefault();
        foreign.getLibraries().set(0, library.getUuid());
        assertRefused(404, "library_not_found", () -> MementoAPI.GET.editAccessToken(foreign));
        assertTrue(MementoAPI.GET.listAccessTokens().isEmpty());
        // A token built by hand with the first account's id and all bits set. Editing it, or
        // deleting that id, as the second account is answered as not found, the same as for an id
        // that does not exist.
        AccessToken3 stolen = new Gson().fromJson("{\"id\":\"" + id + "\",\"access\":15,\"libraries\":[\"all\"]}", AccessToken3.class);
        assertRefused(404, "token_not_found", () -> MementoAPI.GET.editAccessToken(stolen));
        assertRefused(404, "token_not_found", () -> MementoAPI.GET.deleteAccessToken(id));
        clickMenu("main.menu.logout");
    }

    @Test
    @SuppressWarnings("unchecked")
    void theLicenceCountLimitsActiveTeamUsers() throws Exception {
        String boss = account("licences");
        cloud.setPaid(boss, true);
        signedIn(boss);
        // Five registrations fill the paid plan's five licences; the sixth is refused with
        // no_licenses.
        for (int i = 1; i <= 5; i++) {
            String login = "seat" + i + "x" + System.nanoTime() % 100000;
            MementoAPI.GET.register(login, PASSWORD, email(login), true, null);
        }
        assertRefused(400, "no_licenses", () -> MementoAPI.GET.register("seat6x" + System.nanoTime() % 100000, PASSWORD, "six@example.org", true, null));

        clickMenu("menu.users_manager");
        DialogPane pane = dialog("menu.users_manager");
        waitUntil("the team loaded", () -> pane.lookup("#tabPane").isVisible());
        TableView<SlaveUser> users = node(pane, "#usersTable");
        assertEquals(String.format(CommonStrings.getString("users_manager.licenses"), 5, 5), fx(() -> ((Label) pane.lookup("#licensesUsed")).getText()));
        clickButton(pane, "create_account");
        // With every licence used, create_account shows a limit dialog instead of the register
        // form.
        DialogPane limit = dialog("create_account");
        assertEquals(CommonStrings.getString("user.limit.message"), fx(limit::getContentText));
        press(limit, ButtonType.CLOSE);

        // a deactivated seat is free again until it is taken
        TeamFixture.choose(users, 3, 0, CommonStrings.getString("user.status.deleted"));
        String freed = fx(() -> users.getItems().get(0).getLogin());
        waitUntil("the seat freed", () -> MementoAPI.GET.getSlaveUsers().getLeftSlaveUser() == 1);
        String taker = "seat7x" + System.nanoTime() % 100000;
        clickButton(pane, "create_account");
        DialogPane form = dialog("register");
        type(form, "#username", taker, "#email", email(taker), "#pass", PASSWORD, "#pass2", PASSWORD);
        press(form, "register.button");
        // Five seats plus the new user make six rows, the deactivated one included.
        waitUntil("the new user listed", () -> users.getItems().size() == 6);
        // With the freed seat taken again, reactivating the deactivated user through the API is
        // refused.
        assertRefused(400, "no_licenses", () -> MementoAPI.GET.setSlaveUserStatus(freed, false));
        fx(() -> {
            int row = users.getItems().indexOf(users.getItems().stream().filter(u -> u.getLogin().equals(freed)).findFirst().get());
            // The status editor of the deactivated user's row offers only deleted while no licence
            // is left. edit(-1, null) then cancels the edit.
            users.edit(row, users.getColumns().get(3));
            ChoiceBox<UserStatus> status = (ChoiceBox<UserStatus>) cell(users, 3, row).getGraphic();
            assertEquals(List.of(CommonStrings.getString("user.status.deleted")), status.getItems().stream().map(String::valueOf).toList());
            users.edit(-1, null);
            return null;
        });
        press(pane, ButtonType.CLOSE);
        clickMenu("main.menu.logout");
        ProgramDriver.waitForLogin();
        // Once logged out, a deactivated user cannot sign in; auth fails with response code 530.
        assertEquals(530, assertThrows(MementoRequestException.class, () -> MementoAPI.GET.auth(freed, PASSWORD)).getResponseCode());

        // team users manage no team and buy nothing
        signedIn(taker);
        // A team member is a corporate member: the users manager and pricing menus are disabled,
        // and the app is not lite.
        assertTrue(MementoAPI.GET.isCorporateMemember());
        assertTrue(fx(() -> menuItem("menu.users_manager").isDisable()));
        assertTrue(fx(() -> menuItem("main.menu.pricing").isDisable()));
        assertFalse(MementoApp.app.isLite());
        clickMenu("main.menu.logout");
    }

    private static LibraryRightModel3 right(String user) {
        // A bare right with read only and no field rights.
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mUserLogin = user;
        right.mRead = 1;
        return right;
    }

    private static void assertRefused(int code, String error, org.junit.jupiter.api.function.Executable call) {
        // Checks both the response code and the error string. The error string is passed as the
        // first assertion's message, so a wrong code names the expected error.
        MementoRequestException refusal = assertThrows(MementoRequestException.class, call);
        assertEquals(code, refusal.getResponseCode(), error);
        assertEquals(error, refusal.getErrorMessage());
    }
}
