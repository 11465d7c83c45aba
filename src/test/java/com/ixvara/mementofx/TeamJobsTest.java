/*
 * Drives the main window through team and account administration from end to end. Each test signs
 * in a new account with ProgramDriver and works its dialogs and table cells through TeamFixture
 * helpers on the FX thread. It then checks both what the screen shows and what MementoAPI.GET
 * reads back from the server. Edits are saved in the background, so every check that follows an
 * edit polls with waitUntil instead of asserting at once. The helpers right, entry and page fetch
 * a user's server rights, a local entry by its title, and the upgrade view once a given address
 * has loaded.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.PASSWORD;
import static com.ixvara.mementofx.ProgramDriver.account;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.cloudHost;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.email;
import static com.ixvara.mementofx.ProgramDriver.node;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.showing;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.toolItem;
import static com.ixvara.mementofx.ProgramDriver.type;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TeamFixture.cell;
import static com.ixvara.mementofx.TeamFixture.choose;
import static com.ixvara.mementofx.TeamFixture.clickButton;
import static com.ixvara.mementofx.TeamFixture.clickCell;
import static com.ixvara.mementofx.TeamFixture.main;
import static com.ixvara.mementofx.TeamFixture.message;
import static com.ixvara.mementofx.TeamFixture.popup;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand.SlaveUser;
import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.DownloadLibraryService;
import com.ixvara.mementofx.client.GetStorageService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.UserFieldController.UserObject;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cloudserver.CloudServer;

/** Account administration jobs of the main window, against the stand-in cloud server. */
class TeamJobsTest {

    /**
     * Server handle replaced before every test; tests use it to mark an account paid with setPaid.
     */
    private CloudServer cloud;

    @BeforeEach
    void signedOut() throws Exception {
        // Runs before each test, so every test starts signed out and holds the server handle of
        // that run.
        cloud = ProgramDriver.ready();
    }

    @Test
    @SuppressWarnings("unchecked")
    void accessTokensAreGeneratedEditedCopiedAndDeleted() throws Exception {
        signedIn(account("tokens"));
        // Created before the dialog opens so that its uuid can later be offered in the token's
        // library list.
        LocalLibrary books = TeamFixture.library("Books", "Title:ft_string");
        clickMenu("main.menu.access_tokens");
        DialogPane pane = dialog("tokens");
        TableView<AccessToken3> table = node(pane, "#tokensTable");
        // The table shows once the token list has loaded; pressing generate before that would race
        // the load.
        waitUntil("the tokens listed", table::isVisible);
        press(pane, "tokens.generate");
        waitUntil("the new token", () -> table.getItems().size() == 1);
        String id = fx(() -> table.getItems().get(0).getId());
        // The token is read straight from the server. A new token defaults to access 1 and the
        // single marker "all", which the next asserts pin down.
        AccessToken3 stored = MementoAPI.GET.listAccessTokens().get(0);
        assertEquals(id, stored.getId());
        assertEquals(1, stored.getAccess());
        assertEquals(List.of("all"), stored.getLibraries());

        // write (column 2) on, read (column 1) off: bits 1 | 2 then & ~1
        fx(() -> { ((CheckBox) cell(table, 2, 0).getGraphic()).fire(); return null; });
        // Polls the server, not the checkbox, because the new mask is only known to be stored once
        // the server returns it.
        waitUntil("write saved", () -> MementoAPI.GET.listAccessTokens().get(0).getAccess() == 3);
        // Read is cleared only after write is confirmed saved, so the expected mask at each step
        // is exact: 3 and then 2.
        fx(() -> { ((CheckBox) cell(table, 1, 0).getGraphic()).fire(); return null; });
        waitUntil("read cleared", () -> MementoAPI.GET.listAccessTokens().get(0).getAccess() == 2);

        // only Books instead of all libraries; closing the list saves it
        fx(() -> {
            // The cell has to be in edit mode before its graphic is the CheckComboBox. Column 5 of
            // row 0 holds the token's libraries.
            table.edit(0, table.getColumns().get(5));
            CheckComboBox<String> libraries = (CheckComboBox<String>) cell(table, 5, 0).getGraphic();
            libraries.show();
            // Items are checked by library uuid, not by name. The cell text shown afterwards is
            // the name, "Books".
            libraries.getCheckModel().check(books.getUuid());
            libraries.hide();
            return null;
        });
        // The stored list becomes exactly Books' uuid, replacing "all".
        waitUntil("the library saved", () -> MementoAPI.GET.listAccessTokens().get(0).getLibraries().equals(List.of(books.getUuid())));
        assertEquals("Books", fx(() -> cell(table, 5, 0).getText()));

        // Column 6 copies the token id to the system clipboard. The wait compares the clipboard's
        // string with the id read earlier.
        clickCell(table, 6, 0);
        waitUntil("the token copied", () -> id.equals(Clipboard.getSystemClipboard().getString()));

        // Column 7 deletes, but first asks for confirmation in a message that names the token id.
        clickCell(table, 7, 0);
        press(message(id), ButtonType.OK);
        // Both the table and the server list must be empty, which shows the deletion reached the
        // server.
        waitUntil("the token deleted", () -> table.getItems().isEmpty() && MementoAPI.GET.listAccessTokens().isEmpty());
        press(pane, ButtonType.CLOSE);
    }

    @Test
    @SuppressWarnings("unchecked")
    void usersManagerCreatesDeactivatesAndGroupsTeamUsers() throws Exception {
        String boss = account("manager");
        // Marked paid before sign-in so the session starts on the paid plan. The team rules test
        // shows an unpaid account is refused team registration.
        cloud.setPaid(boss, true);
        signedIn(boss);
        clickMenu("menu.users_manager");
        DialogPane pane = dialog("menu.users_manager");
        waitUntil("the team loaded", () -> pane.lookup("#tabPane").isVisible());
        TableView<SlaveUser> users = node(pane, "#usersTable");
        TableView<UserGroupModel3> groups = node(pane, "#groupsTable");
        Label licenses = node(pane, "#licensesUsed");
        // With no members yet, the label formats 0 used of 5 licences.
        assertEquals(String.format(CommonStrings.getString("users_manager.licenses"), 0, 5), fx(licenses::getText));

        // nanoTime modulo 1,000,000 keeps at most six digits for a distinct login; for example
        // ...123456789 gives "member456789".
        String member = "member" + System.nanoTime() % 1_000_000;
        clickButton(pane, "create_account");
        DialogPane form = dialog("register");
        // type takes selector and value pairs in turn.
        type(form, "#username", member, "#fullname", "Team Member", "#email", email(member), "#pass", PASSWORD, "#pass2", PASSWORD);
        press(form, "register.button");
        waitUntil("the member listed", () -> users.getItems().size() == 1);
        // The register form closes by itself once registration succeeds.
        assertFalse(showing(form));
        assertEquals(member, fx(() -> cell(users, 0, 0).getText()));
        assertEquals(String.format(CommonStrings.getString("users_manager.licenses"), 1, 5), fx(licenses::getText));

        // Column 3 is the status. Setting it to deleted frees the licence, so the count drops back
        // to 0 of 5.
        choose(users, 3, 0, CommonStrings.getString("user.status.deleted"));
        waitUntil("the licence given back", () -> String.format(CommonStrings.getString("users_manager.licenses"), 0, 5).equals(licenses.getText()));
        assertTrue(MementoAPI.GET.getSlaveUsers().getUsers().get(0).isDeleted());
        // Setting the status back to active is checked on the server, which must report the user
        // as not deleted.
        choose(users, 3, 0, CommonStrings.getString("user.status.active"));
        waitUntil("active again", () -> !MementoAPI.GET.getSlaveUsers().getUsers().get(0).isDeleted());

        clickButton(pane, "user_manager.group.create");
        DialogPane name = dialog("user_manager.group.create");
        // The name dialog has a single text field, found by its style class.
        fx(() -> { ((TextField) name.lookup(".text-field")).setText("Sales"); return null; });
        press(name, ButtonType.OK);
        waitUntil("the group listed", () -> groups.getItems().size() == 1);
        // The group's server id is kept because members' groups are compared by id, not by name.
        long sales = fx(() -> groups.getItems().get(0).getId());

        fx(() -> {
            // Same edit-mode pattern as the token libraries. Column 4 holds the group ids as a
            // CheckComboBox of Long.
            users.edit(0, users.getColumns().get(4));
            CheckComboBox<Long> choice = (CheckComboBox<Long>) cell(users, 4, 0).getGraphic();
            choice.show();
            choice.getCheckModel().check(sales);
            choice.hide();
            return null;
        });
        waitUntil("the member in Sales", () -> MementoAPI.GET.getSlaveUsers().getUsers().get(0).getGroups().equals(List.of(sales)));
        assertEquals("Sales", fx(() -> cell(users, 4, 0).getText()));
        // Tab 1 shows the groups. Their column 1 should then list the member added to Sales.
        fx(() -> { ((javafx.scene.control.TabPane) pane.lookup("#tabPane")).getSelectionModel().select(1); return null; });
        waitUntil("the members shown", () -> member.equals(cell(groups, 1, 0).getText()));

        // Column 2 deletes the group after a confirmation that names it.
        clickCell(groups, 2, 0);
        press(message("Sales"), ButtonType.OK);
        waitUntil("the group deleted", () -> groups.getItems().isEmpty() && MementoAPI.GET.getSlaveUsers().getGroups().isEmpty());
        // Deleting the group also removes it from the member's group list on the server.
        assertTrue(MementoAPI.GET.getSlaveUsers().getUsers().get(0).getGroups().isEmpty());
        press(pane, ButtonType.CLOSE);
    }

    @Test
    @SuppressWarnings("unchecked")
    void libraryPermissionsLetATeamMemberDoOnlyWhatTheyAllow() throws Exception {
        String boss = account("owner");
        cloud.setPaid(boss, true);
        String worker = "worker" + System.nanoTime() % 1_000_000;
        signedIn(boss);
        // The worker is registered as a team member through the API, not the form, since the users
        // manager is covered above.
        MementoAPI.GET.register(worker, PASSWORD, email(worker), true, "Worker");
        MementoAPI.GET.addUserGroup("Staff");
        // Fields are numbered in this order: Title 1, Assignee 2, Price 3. The condition "2" and
        // findFieldByNumber(3) below rely on that order.
        LocalLibrary tasks = TeamFixture.library("Tasks", "Title:ft_string", "Assignee:ft_user", "Price:ft_string");
        // "Mine" is assigned to the worker and "Other" to the owner, so the worker's conditional
        // write right later splits on these two entries.
        TeamFixture.entry(tasks, "Mine", UserObject.createURI(worker), "10");
        TeamFixture.entry(tasks, "Other", UserObject.createURI(boss), "20");

        TableView<LibraryRightModel3> table = TeamFixture.permissions(tasks);
        // The permissions table sits inside the dialog pane, which is its scene's root.
        DialogPane pane = fx(() -> (DialogPane) table.getScene().getRoot());

        // a user by name
        fx(() -> { ((Button) pane.lookup("#addUserButton")).fire(); return null; });
        Parent add = popup("#userName");
        type(add, "#userName", worker);
        fx(() -> { ((Button) add.lookup("#findButton")).fire(); return null; });
        waitUntil("the worker's row", () -> table.getItems().size() == 1);
        TeamFixture.noPopups();

        // a group from the team tree (double click), and everyone
        fx(() -> { ((Button) pane.lookup("#addUserButton")).fire(); return null; });
        Parent team = popup("#teamTreeView");
        waitUntil("the team tree", () -> team.lookup("#teamTreeView").isVisible());
        fx(() -> {
            TreeView<Object> tree = (TreeView<Object>) team.lookup("#teamTreeView");
            // Child 1 of the tree root is taken as the groups branch. Its first item is Staff, the
            // only group.
            TreeItem<Object> groups = tree.getRoot().getChildren().get(1);
            tree.getSelectionModel().select(groups.getChildren().get(0));
            // A synthetic primary-button click with a click count of 2 is fired at the tree while
            // the group is selected, as a user's double click would be.
            Event.fireEvent(tree, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        waitUntil("the group's row", () -> table.getItems().size() == 2);
        TeamFixture.noPopups();
        fx(() -> {
            ((Button) ProgramDriver.labeled(pane, "library.permissions.add_all")).fire();
            return null;
        });
        waitUntil("everyone's row", () -> table.getItems().size() == 3);
        List<LibraryRightModel3> rights = MementoAPI.GET.getRights(tasks.getUuid()).getUserRights();
        // Rights come back in the order they were added. A group's login is its name prefixed with
        // "@", and everyone is "_all_memento_users_".
        assertEquals(List.of(worker, "@Staff", "_all_memento_users_"), rights.stream().map(r -> r.mUserLogin).toList());

        // the worker: edits only entries whose Assignee holds them, deletes none, Price hidden
        int row = fx(() -> table.getItems().indexOf(table.getItems().stream().filter(r -> r.mUserLogin.equals(worker)).findFirst().get()));
        // Choosing Assignee in column 2 makes write conditional. It is saved as mWrite 3 with
        // condition "2", the Assignee field number.
        choose(table, 2, row, "Assignee");
        waitUntil("the write condition saved", () -> right(tasks, worker).mWrite == 3);
        assertEquals("2", right(tasks, worker).getConditionsByRight("write").get(0).getCondition());
        // Column 4 sets the delete right; option 0 saves mDelete as 0.
        choose(table, 4, row, CommonStrings.getString("library.permissions.0"));
        waitUntil("no delete saved", () -> right(tasks, worker).mDelete == 0);
        Hyperlink fields = fx(() -> (Hyperlink) cell(table, 5, row).getGraphic());
        fx(() -> { fields.fire(); return null; });
        TableView<Object> fieldTable = (TableView<Object>) popup("#fieldPermissionsTable").lookup("#fieldPermissionsTable");
        // Finds Price's row by reading each item's value in column 0, since rows hold no label of
        // their own.
        int price = fx(() -> fieldTable.getItems().indexOf(fieldTable.getItems().stream()
                .filter(i -> "Price".equals(fieldTable.getColumns().get(0).getCellObservableValue(i).getValue())).findFirst().get()));
        choose(fieldTable, 1, price, CommonStrings.getString("field.permission.invisible"));
        // findFieldByNumber(3) stays null until the field right is saved; invisible is stored as
        // right 0.
        waitUntil("the field right saved", () -> right(tasks, worker).findFieldByNumber(3) != null);
        assertEquals(0, right(tasks, worker).findFieldByNumber(3).getRight());
        TeamFixture.noPopups();

        // everyone removed again
        fx(() -> {
            // Row 2 is everyone's row, the last one added. Two rights, the worker's and Staff's,
            // should then remain.
            table.getSelectionModel().select(2);
            ((Button) pane.lookup("#deleteUserButton")).fire();
            return null;
        });
        waitUntil("everyone's right removed", () -> MementoAPI.GET.getRights(tasks.getUuid()).getUserRights().size() == 2);
        press(pane, ButtonType.CLOSE);
        clickMenu("main.menu.logout");

        // the worker signs in and downloads the library
        signedIn(worker);
        // The owner's library is among the worker's cloud libraries because of the rights saved
        // above. orElseThrow fails the test otherwise.
        LibraryDescriptor3 shared = MementoAPI.GET.getCloudLibraries().getLibraries().stream()
                .filter(l -> l.mModel.mUUID.equals(tasks.getUuid())).findFirst().orElseThrow();
        // The service is created and started on the FX thread, as JavaFX Service requires.
        DownloadLibraryService download = fx(() -> new DownloadLibraryService(shared));
        fx(() -> { download.start(); return null; });
        waitUntil("the library downloaded", () -> download.getState() == Worker.State.SUCCEEDED);
        LocalLibrary local = Database.DB.libraries().get(tasks.getUuid());
        Entry mine = entry(local, "Mine");
        Entry other = entry(local, "Other");
        FieldTemplate priceField = ModelUtils.getFieldByIndex(local.getUuid(), 3);
        // In the downloaded copy, Price is empty for the worker's entry, matching the invisible
        // field right.
        assertTrue(mine.getField(3).isEmptyValue());
        fx(() -> {
            // Built for the library alone, the manager answers library-wide questions, so editing
            // any entry is false under a conditional write. Built with a list of entries, it
            // answers for those entries: Mine can be edited, Other cannot, and nothing can be
            // deleted.
            LibraryAccessManager access = new LibraryAccessManager(local);
            assertTrue(access.canRead().get());
            assertTrue(access.canCreate().get());
            assertFalse(access.canEditAny().get());
            assertFalse(access.isFieldVisible(priceField));
            assertTrue(access.isFieldVisible(ModelUtils.getFieldByIndex(local.getUuid(), 1)));
            assertTrue(new LibraryAccessManager(local, FXCollections.observableArrayList(mine)).canEdit().get());
            assertFalse(new LibraryAccessManager(local, FXCollections.observableArrayList(other)).canEdit().get());
            assertFalse(new LibraryAccessManager(local, FXCollections.observableArrayList(mine)).canDelete().get());
            return null;
        });
    }

    @Test
    void upgradeShowsTheStandInsPlansPageAndTheLimitDialogsOpenIt() throws Exception {
        String user = account("plans");
        Parent root = signedIn(user);
        clickMenu("main.menu.pricing");
        // Waits until the view has loaded an address containing this path and query.
        WebView page = page(root, "/pricing/pricing.jsp?user=" + user);
        assertEquals("http://" + cloudHost() + "/pricing/pricing.jsp?user=" + user, fx(() -> page.getEngine().getLocation()));
        assertTrue(text(page).contains("free plan"), text(page));
        // The plan label formats the localised plan name into the upgrade.current_plan pattern;
        // the plan is FREE for an unpaid account.
        assertEquals(String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan.FREE")),
                fx(() -> ((Label) toolItem(root, "currentPlan")).getText()));
        // The team toggle loads the team pricing page, and the back button returns to the plain
        // one.
        fx(() -> { ((ToggleButton) toolItem(root, "teamButton")).fire(); return null; });
        page(root, "/pricing/pricing_teams.jsp?user=" + user);
        fx(() -> { ((Button) toolItem(root, "goBackButton")).fire(); return null; });
        page(root, "/pricing/pricing.jsp");

        // the lite edition's limit dialog
        fx(() -> { main().gotoWelcome(); return null; });
        // Leaving for the welcome page removes the web view, so the later page() calls prove that
        // a dialog opened it again.
        waitUntil("the welcome page", () -> root.lookup("#webView") == null);
        // Queued without waiting, so the test thread can press the dialog that checkLiteLimit
        // shows. The checked exception is wrapped because a Runnable cannot throw it.
        javafx.application.Platform.runLater(() -> {
            try {
                main().checkLiteLimit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        press(dialog("limit.lite.title"), ButtonBar.ButtonData.APPLY);
        page(root, "/pricing/pricing.jsp");

        // the free plan's library limit (3) when making a fourth
        for (int i = 1; i <= 3; i++) {
            // Three libraries reach the free plan's limit, so library.new shows the limit dialog
            // instead of creating a fourth.
            TeamFixture.library("Library " + i, "Title:ft_string");
        }
        fx(() -> { main().gotoWelcome(); return null; });
        // Waits until the welcome page counts all three before library.new is tried.
        waitUntil("three libraries", () -> main().getMyLibrariesCount() == 3);
        clickMenu("library.new");
        press(dialog("limit.libraries.title"), ButtonBar.ButtonData.APPLY);
        page(root, "/pricing/pricing.jsp");
    }

    @Test
    void storageBarAndPlanLabelFollowTheServer() throws Exception {
        String user = account("storage");
        Parent root = signedIn(user);
        Label storage = node(root, "#storageSpaceLabel");
        // A free account shows a 100 MB quota and the app reports lite.
        assertTrue(fx(storage::getText).endsWith("of 100 MB"), fx(storage::getText));
        assertTrue(MementoApp.app.isLite());
        clickMenu("main.menu.pricing");
        page(root, "/pricing/pricing.jsp");

        // Marking the account paid on the server changes nothing on screen until GetStorageService
        // runs again; then the quota reads 10 GB and the app is no longer lite.
        cloud.setPaid(user, true);
        fx(() -> { new GetStorageService().start(); return null; });
        waitUntil("the paid storage", () -> storage.getText().endsWith("of 10 GB"));
        assertFalse(MementoApp.app.isLite());
        // The refresh menu reloads the plan label, which should now name TEAMX5.
        clickMenu("refresh");
        waitUntil("the paid plan", () -> String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan.TEAMX5"))
                .equals(((Label) toolItem(root, "currentPlan")).getText()));
        // The refresh button reloads the pricing page, whose text should then name the team plan.
        fx(() -> { ((Button) ProgramDriver.labeled(root, "refresh")).fire(); return null; });
        WebView page = page(root, "/pricing/pricing.jsp");
        waitUntil("the page names the team plan", () -> ((String) page.getEngine().executeScript("document.body.innerText")).contains("team plan"));
        clickMenu("main.menu.logout");
    }

    /**
     * Fetches the server's rights on every call, so polling always sees fresh values. orElseThrow
     * fails if the user has no row.
     */
    private static LibraryRightModel3 right(LocalLibrary library, String user) throws Exception {
        return MementoAPI.GET.getRights(library.getUuid()).getUserRights().stream()
                .filter(r -> r.mUserLogin.equals(user)).findFirst().orElseThrow();
    }

    private static Entry entry(LocalLibrary library, String title) {
        // Scans every entry uuid of the library in the local database and matches field 1, the
        // title, against the given text; it throws if none matches.
        return Database.DB.entries(library.getUuid()).keySet().stream().map(uuid -> ModelUtils.getEntry(library.getUuid(), uuid))
                .filter(e -> title.equals(e.getField(1).getContent().getStringContent())).findFirst().orElseThrow();
    }

    /** The upgrade view's page, once one whose address holds this has loaded. */
    private static WebView page(Parent root, String address) throws Exception {
        // First waits for the web view node to exist, then for a successful load at a matching
        // address, because an earlier page may still be showing. The match uses contains, so
        // "/pricing/pricing.jsp" also matches that address with a query.
        waitUntil("the upgrade view", () -> root.lookup("#webView") != null);
        WebView web = fx(() -> (WebView) root.lookup("#webView"));
        waitUntil("the page " + address, () -> web.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && web.getEngine().getLocation().contains(address));
        return web;
    }

    private static String text(WebView page) throws Exception {
        // Reads the rendered body text through JavaScript, on the FX thread.
        return fx(() -> (String) page.getEngine().executeScript("document.body.innerText"));
    }
}
