/*
 * Runs the application's main window. setCloudLibs builds a navigation tree of the user's own
 * libraries, shared libraries, search, catalog and saved public libraries, with groups as folders.
 * A selection listener on that tree loads a matching FXML pane into libraryContainer, and the
 * pane's controller becomes contentController. That controller is subscribed to the event bus and
 * may refill the Edit, Data and View menus. librariesTreeItems and groupsTreeItems map library
 * UUIDs and group ids to their tree items, so later moves, deletes, renames and refreshes can find
 * them. Status-bar widgets are rebound to a per-source StatusDescription whenever the shown pane
 * changes.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoBuild;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.DeleteLibrariesGroupService;
import com.ixvara.mementofx.client.DeleteLibraryService;
import com.ixvara.mementofx.client.EditLibrariesGroupService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetAccountSettingsService;
import com.ixvara.mementofx.client.SetLibraryGroupService;
import com.ixvara.mementofx.client.UpdateLibraryListService;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.AboutDialog;
import com.ixvara.mementofx.dialogs.AccessTokensDialog;
import com.ixvara.mementofx.dialogs.AccountSettingsDialog;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.EnterLibraryPassDialog;
import com.ixvara.mementofx.dialogs.LibrariesGroupsDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryPropertiesDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.LiteLimitDialog;
import com.ixvara.mementofx.dialogs.OpenLibraryByURLDialog;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.LogoutEvent;
import com.ixvara.mementofx.events.UpdateStorageEvent;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.RebuildIndexService;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.util.Pair;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.FontSelectorDialog;

public class MainController extends BorderPane implements Initializable {
    private static final Logger log = Logger.getLogger(MainController.class.getName());

    /**
     * Rewritten by setStorageSpace each time storage figures arrive, at startup, on list refresh
     * and on UpdateStorageEvent.
     */
    public Label storageSpaceLabel;
    public Label consoleTitle;
    /**
     * mainMenuData, mainMenuView and mainMenuEdit are emptied by customizeMainMenu on every pane
     * change. Their visibility is bound to having items, so a menu the current pane leaves empty
     * is hidden.
     */
    public Menu mainMenuData;
    public Menu languageMenuItem;
    public MenuItem pricingMenuItem;
    public MenuItem usersManagerMenuItem;
    public Menu mainMenuView;
    /**
     * Starts from the user config value in initialize, and a listener writes every toggle back to
     * that config.
     */
    public CheckMenuItem mainMenuBetaChannel;
    /**
     * The two theme radio items are only preselected from the configured theme here. Choosing one
     * calls changeTheme through onBootstrapTheme or onClassicTheme.
     */
    public RadioMenuItem bootstrapTheme;
    public RadioMenuItem classicTheme;
    public MenuItem newLibraryMenuItem;
    public Menu helpMenuItem;
    public MenuItem newGroupMenuItem;
    public Menu mainMenuAccount;

    /**
     * When a pane's controller implements this, openMainContent hands it this MainController
     * before running the pane's init function, so init code can already call back here.
     */
    public static interface IMainControllerChildren {
        public void setMainController(MainController mainController);
    }

    /**
     * Arrives inside a LibraryOperationEvent. When the status bar's "more" link is clicked, it
     * fills the console list and supplies the console title.
     */
    public static interface IConsoleBuilder {
        public void customizeConsoleList(ListView listView);
        public String getConsoleTitle();
    }

    /**
     * Current cloud library list, kept sorted by title. setCloudLibs and onUpdateLibrariesList
     * each replace it with a fresh copy, and onDelete removes entries from it directly.
     */
    private List<LibraryDescriptor3> cloudLibs;

    /**
     * Compared by identity in the selection listener. searchTreeItem, catalogTreeItem and
     * myLibrariesRoot are recreated only by buildLibrariesTree.
     */
    private TreeItem searchTreeItem;
    /**
     * Keyed by library UUID. It holds own, shared and public library items, and the first two
     * kinds are rebuilt from scratch on every list refresh.
     */
    private Map<String, TreeItem<LibraryTreeItem>> librariesTreeItems = new HashMap<>();
    private Map<Long, TreeItem<GroupTreeItem>> groupsTreeItems = new HashMap<>();
    /**
     * Reused for every refresh through restart(). Its success handler, onUpdateLibrariesList, is
     * attached in initialize.
     */
    private UpdateLibraryListService updateLibraryListService = new UpdateLibraryListService();
    private TreeItem<String> sharedLibrariesRoot;
    private TreeItem<String> myLibrariesRoot;
    private CheckUpdateService checkUpdateService = new CheckUpdateService();
    private TreeItem<String> catalogTreeItem;
    /**
     * Last storage model passed to setStorageSpace. isFree, openUpgrade and onFullStorageEvent
     * read it, so they require a prior setStorageSpace call.
     */
    private UserStorageModel3 storage;
    /**
     * Stays null until a public library is first shown. createPublicLibrariesTreeItem assigns it
     * as a side effect, and both callers rely on that.
     */
    private TreeItem<String> publicLibraries;

    /**
     * Entry point once the library list has been fetched. The order matters here. The list is
     * copied and sorted before the tree is built, so libraries are added under each parent in
     * title order. optionLibrariesTree runs last because it selects myLibrariesRoot, and that
     * fires the listener that opens the welcome pane.
     */
    public void setCloudLibs(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        this.cloudLibs = new ArrayList<>(myLibraries.getLibraries());
        MementoApp.updateActiveLibraries(this.cloudLibs);
        masterUser.set(myLibraries.getMaster());
        setStorageSpace(myLibraries.getUserStorage());
        // Must precede buildLibrariesTree, which appends libraries in cloudLibs order and never
        // re-sorts them afterwards.
        sortLibs();
        buildLibrariesTree(myLibraries.getLibrariesGroups());
        optionLibrariesTree();
        checkUpdate();
    }

    /**
     * Items whose values share a class are ordered by plain toString comparison, which is case
     * sensitive. For mixed classes, a library compared with a group returns 1 and every other
     * mixed pair returns -1, so groups sort before libraries. For example, a group "Work" and a
     * library "Alpha" sort as Work, Alpha.
     */
    public static class TreeItemComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Object v1 = ((TreeItem) o1).getValue();
            Object v2 = ((TreeItem) o2).getValue();

            if(v1.getClass().equals(v2.getClass())){
                return v1.toString().compareTo(v2.toString());
            }
            else {
                return v1 instanceof LibraryTreeItem & v2 instanceof GroupTreeItem ? 1 : -1;
            }
        }
    }

    /**
     * The tree value for a library. toString supplies the title that the default tree cell
     * displays and that TreeItemComparator sorts on.
     */
    public  static class LibraryTreeItem {
        public LibraryDescriptor3 cloudDescriptor;

        public LibraryTreeItem(LibraryDescriptor3 cloudDescriptor) {
            this.cloudDescriptor = cloudDescriptor;
        }

        @Override
        public String toString() {
            return cloudDescriptor.mModel.mTitle;
        }
    }

    /**
     * The tree value for a libraries group. Its toString returns the group title, used for display
     * and sorting.
     */
    public static class GroupTreeItem {
        public LibrariesGroupModel3 group;

        public GroupTreeItem(LibrariesGroupModel3 group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return group.getTitle();
        }

        /**
         * Builds a group item with the folder icon. The caller must register it in
         * groupsTreeItems, as addGroupTreeItem does.
         */
        public static TreeItem<GroupTreeItem> createTreeItem(LibrariesGroupModel3 group){
            TreeItem<GroupTreeItem> item = new TreeItem<GroupTreeItem>(new GroupTreeItem(group));
            item.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
            return item;
        }
    }

    /**
     * Restarts the update check in silent mode. onCheckUpdateNow is the non-silent variant for the
     * menu command.
     */
    public void checkUpdate() {
        checkUpdateService.setSilent(true).restart();
    }

    public void onExit(ActionEvent actionEvent) {
        Platform.exit();
    }

    /**
     * Reindexes every library in the current cloudLibs list.
     */
    public void rebuildSearchIndex(ActionEvent actionEvent) {
        new RebuildIndexService(cloudLibs).reindex();
    }

    public void onAbout(ActionEvent actionEvent) {
        new AboutDialog().showAndWait();
    }

    /**
     * Status-bar state for one source, such as a library UUID or a fixed key like "search".
     * setCurrentStatusSource binds the status widgets to these properties, so later updates to a
     * source appear live while that source is shown.
     */
    public static class StatusDescription {
        public StringProperty text = new SimpleStringProperty();
        public BooleanProperty progress = new SimpleBooleanProperty();
        public SimpleObjectProperty<Image> iconImage = new SimpleObjectProperty<>();
        public SimpleObjectProperty<IConsoleBuilder> consoleBuilder = new SimpleObjectProperty<IConsoleBuilder>();

        /**
         * Copies every field from the event, including null icon or console values, which hide the
         * icon and the "more" link. The properties are bound to UI widgets, so this must run on
         * the FX thread.
         */
        public void set(LibraryOperationEvent event) {
            text.set(event.getText());
            progress.set(event.isProgress());
            iconImage.set(event.getIcon());
            consoleBuilder.set(event.getConsoleBuilder());
        }
    }

    /**
     * The console is an overlay pane listing details supplied by an IConsoleBuilder. The status
     * "more" link opens it and closeConsole hides it.
     */
    @FXML
    ListView consoleList;
    @FXML
    BorderPane console;
    @FXML
    Hyperlink statusMore;
    @FXML
    Menu mainMenuEdit;
    /**
     * Raw TreeView whose item values are Strings for the fixed roots, GroupTreeItem for groups and
     * LibraryTreeItem for libraries. Code here checks value classes with instanceof before
     * casting.
     */
    @FXML
    TreeView librariesTree;
    /**
     * Holds the single content node of the current pane, replaced with setAll on each open. The
     * ownership bindings also listen to its children so they re-evaluate after a pane swap.
     */
    @FXML
    Pane libraryContainer;
    @FXML
    ProgressIndicator statusProgress;
    @FXML
    Label statusText;
    @FXML
    ImageView statusIcon;


    /**
     * Filled from the list result's master value. When it is non-empty, initialize's bindings
     * disable the pricing and users-manager menu items.
     */
    private SimpleStringProperty masterUser = new SimpleStringProperty();
    /**
     * Controller of the pane currently in libraryContainer, or null after clearContent. Exactly
     * one controller is subscribed to the event bus at a time, through openMainContent.
     */
    private Object contentController;
    /**
     * One-shot entry to highlight. showEntry sets it, and openLibrary takes and clears it only
     * when it opens a local library pane.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<>();
    /**
     * Read and reset to false by openSearch. When it is true while a library pane is open, the new
     * search pane is filtered to that library.
     */
    private AtomicBoolean searchByLibrary = new AtomicBoolean(false);

    /**
     * Created on demand by getStatusDescription and never removed here. Keys are library UUIDs
     * from LibraryOperationEvent plus fixed keys such as "welcome", "group", "search", "catalog"
     * and "upgrade".
     */
    private ConcurrentMap<String, StatusDescription> statusMap = new ConcurrentHashMap<>();

    /**
     * Because initialize binds the console's managed property to its visibility, hiding it also
     * frees its layout space. The list is cleared so stale rows are not shown next time.
     */
    public void closeConsole(ActionEvent actionEvent) {
        console.setVisible(false);
        consoleList.getItems().clear();
    }

    /**
     * The stored password options are removed and committed before switching to the login view and
     * ending the API session, so a restart does not sign in again automatically.
     */
    public void logout(ActionEvent actionEvent) {
        Database.DB.mainOptionsString().remove("pass");
        Database.DB.mainOptionsString().remove("save_pass");
        Database.DB.commit();
        MementoApp.app.gotoLogin();
        MementoAPI.GET.logout();
    }

    public void onCheckUpdateNow(ActionEvent actionEvent) {
        checkUpdateService.setSilent(false).checkNow();
    }

    /**
     * Count limit for free accounts: with three or more direct children under My libraries, the
     * limit dialog appears instead. Groups count as children, so two libraries plus one group
     * already reach 3. Otherwise the new library is placed in the current group if the user owns
     * it, and that group's folder is expanded.
     */
    public void onNewLibrary(ActionEvent actionEvent) {
        if(isFree() && getMyLibrariesCount() >= 3){
            MementoApp.app.gaEventHit("limit", "libraries", null);
            showLibraryLimitDialog();
        }
        else {
            LibrariesGroupModel3 group = getCurrentLibrariesGroup();
            if(group != null && group.getOwner().equals(MementoAPI.GET.getUserName())){
                MementoApp.app.openNewLibrary(group);
                groupsTreeItems.get(group.getId()).setExpanded(true);
            }
            else {
                MementoApp.app.openNewLibrary(null);
            }
        }
    }

    /**
     * Returns a group only when the selected item itself is a group folder; a library inside a
     * group gives null.
     */
    private LibrariesGroupModel3 getSelectedLibrariesGroup() {
        TreeItem treeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        if(treeItem != null && treeItem.getValue() instanceof GroupTreeItem) {
            return ((GroupTreeItem) treeItem.getValue()).group;
        }
        return null;
    }

    /**
     * Falls back to the parent group of the selected item. For example, selecting a library inside
     * group "Work" returns Work. Returns null for items at root level or when nothing is selected.
     */
    private LibrariesGroupModel3 getCurrentLibrariesGroup() {
        LibrariesGroupModel3 selected = getSelectedLibrariesGroup();
        if(selected == null){
            TreeItem selectedTreeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
            if(selectedTreeItem != null && selectedTreeItem.getParent() != null && selectedTreeItem.getParent().getValue() instanceof GroupTreeItem) {
                return ((GroupTreeItem) selectedTreeItem.getParent().getValue()).group;
            }
        }
        return selected;
    }

    /**
     * The dialog's result goes through ifPresentOpenUpgrade, so only its APPLY button opens the
     * upgrade pane.
     */
    public void showLibraryLimitDialog() {
        new CloudLimitDialog("limit.libraries.title", CommonStrings.getString("limit.libraries.text")).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Counts only direct children of My libraries. Groups count as one each, and libraries inside
     * groups are not counted. Requires the tree to have been built.
     */
    public int getMyLibrariesCount(){
        return myLibrariesRoot.getChildren().size();
    }

    /**
     * Returns false after showing the lite-limit dialog when the app runs as lite, so callers must
     * stop the gated action on false.
     */
    public boolean checkLiteLimit(){
        if(MementoApp.app.isLite()) {
            new LiteLimitDialog().showAndWait().ifPresent(ifPresentOpenUpgrade());
            return false;
        }
        return true;
    }

    /**
     * A library returned by the dialog is added to the tree and selected; cancelling does nothing.
     */
    public void onOpenByURL(ActionEvent actionEvent) {
        new OpenLibraryByURLDialog().showAndWait().ifPresent(this::addPublicLibrary);
    }

    /**
     * If the UUID is already in the tree, for example as an own, shared or previously added public
     * library, nothing is added and the existing item is simply selected. Otherwise it goes into
     * the public folder and is saved in the public-libraries store, so buildLibrariesTree restores
     * it on the next start. The final select fires the listener, which opens the library.
     */
    private void addPublicLibrary(LibraryDescriptor3 lib) {
        if(!librariesTreeItems.containsKey(lib.mModel.mUUID)) {
            MementoApp.app.gaEventHit("feature", "add_by_url", null);
            if(publicLibraries == null) {
                // Index 2 places the public folder after My and Shared libraries and ahead of
                // Search.
                librariesTree.getRoot().getChildren().add(2, createPublicLibrariesTreeItem());
            }
            addLibraryTreeItem(lib, publicLibraries);

            Database.DB.publicLibraries().put(lib.mModel.mUUID, lib);
            Database.DB.commit();
        }
        librariesTree.getSelectionModel().select(librariesTreeItems.get(lib.mModel.mUUID));
    }

    /**
     * Besides returning the new folder item, this assigns publicLibraries, which both callers use
     * right after the call.
     */
    private TreeItem<String> createPublicLibrariesTreeItem() {
        publicLibraries = new TreeItem<String>(CommonStrings.getString("public_libraries"));
        publicLibraries.setGraphic(new ImageView("/images/toolbar/data-sheet-16.png"));
        publicLibraries.setExpanded(true);
        return publicLibraries;
    }

    public void onOpenHomepage(ActionEvent actionEvent) {
        URIUtils.openURI("http://app-home.example");
    }

    public void onOpenForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://groups.google.com/group/app-forum");
    }

    public void onOpenUpgradePlan(ActionEvent actionEvent) {
        openUpgrade();
    }

    public void onOpenUsersManager(ActionEvent actionEvent) {
        new UsersManagerDialog().showAndWait();
    }

    public void onOpenHelp(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app-home.example");
    }

    public void onOpenGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app-home.example/?ht_kb_category=getting-started");
    }

    public void onOpenAccessTokens(ActionEvent actionEvent) {
        new AccessTokensDialog().showAndWait();
    }

    /**
     * The dialog is prefilled with the stored profile of the signed-in user. A confirmed result is
     * sent by SetAccountSettingsService, and nothing here waits for or handles its outcome.
     */
    public void onOpenAccountSettings(ActionEvent actionEvent) {
        new AccountSettingsDialog(Database.DB.getUserProfile(MementoAPI.GET.getUserName())).showAndWait().ifPresent(s -> {
            new SetAccountSettingsService(s).start();
        });
    }

    /**
     * Passing a null id to EditLibrariesGroupService creates a group. The tree is changed only in
     * the success handler, using the group model the service returns.
     */
    public void onNewGroup(ActionEvent actionEvent) {
        TextInputDialog dialog = new TextInputDialog();
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("groups.new"));
        dialog.setContentText(CommonStrings.getString("user_manager.group.name"));

        dialog.showAndWait().ifPresent(title -> {
            EditLibrariesGroupService service = new EditLibrariesGroupService(title, null);
            service.setOnSucceeded(event -> {
                onAddLibrariesGroup(service.getValue());
            });
            service.start();
        });
    }

    /**
     * The same service with the group's id renames it, and the pre-filled title is the current
     * one. Cancelling the dialog makes no call.
     */
    public void editGroup(LibrariesGroupModel3 group) {
        TextInputDialog dialog = new TextInputDialog(group.getTitle());
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("groups.rename"));
        dialog.setContentText(CommonStrings.getString("user_manager.group.name"));

        dialog.showAndWait().ifPresent(title -> {
            EditLibrariesGroupService service = new EditLibrariesGroupService(title, group.getId());
            service.setOnSucceeded(event -> {
                onRenameLibrariesGroup(service.getValue());
            });
            service.start();
        });
    }

    /**
     * The tree item's value is replaced with a new GroupTreeItem rather than mutated, so the
     * TreeView sees a change and redraws the title. An open group pane is re-initialised with the
     * renamed model.
     */
    private void onRenameLibrariesGroup(LibrariesGroupModel3 value) {
        groupsTreeItems.get(value.getId()).setValue(new GroupTreeItem(value));
        if(contentController instanceof LibrariesGroupController) {
            ((LibrariesGroupController) contentController).initGroup(value);
        }
    }

    /**
     * The new group is added under My libraries, which is re-sorted so it lands among the groups,
     * and is then selected. That selection fires the listener, which opens the group pane.
     */
    private void onAddLibrariesGroup(LibrariesGroupModel3 group) {
        TreeItem<GroupTreeItem> groupTreeItem = addGroupTreeItem(group, myLibrariesRoot);
        groupTreeItem.setExpanded(true);
        myLibrariesRoot.getChildren().sort(new TreeItemComparator());
        librariesTree.getSelectionModel().select(groupTreeItem);
        MementoApp.app.gaEventHit("feature", "add_libraries_group", null);
    }


    /**
     * Starts from the configured font family, or "Helvetica" when none is set. The dialog is
     * non-modal, so the result is read in the close handler, and only a non-null result is saved
     * before returning to the login view.
     */
    public void onThemeFont(ActionEvent actionEvent) {
        String currentFont = MementoApp.app.getUserConfigHelper().getTheme().getFontFamily();
        FontSelectorDialog fs = new FontSelectorDialog(Font.font(currentFont != null ? currentFont : "Helvetica"));
        fs.show();
        fs.setOnCloseRequest(event -> {
            if(fs.getResult() != null) {
                MementoApp.app.getUserConfigHelper().setThemeFont(fs.getResult());
                MementoApp.app.gotoLogin();
            }
        });
    }

    public void onBootstrapTheme(ActionEvent actionEvent) {
        MementoApp.app.changeTheme(MementoTheme.BOOTSTRAP);
    }

    public void onClassicTheme(ActionEvent actionEvent) {
        MementoApp.app.changeTheme(MementoTheme.CLASSIC);
    }

    /**
     * The hidden root gets children in a fixed order: My libraries, Shared, Search, then Catalog
     * when enabled. The public folder, when added, is inserted at index 2 ahead of Search. Own and
     * shared content must be built before public content, because the public pass skips UUIDs
     * already in librariesTreeItems. The tree is attached only after it is fully built.
     */
    private void buildLibrariesTree(List<LibrariesGroupModel3> groups) {
        TreeItem root = new TreeItem("Libraries");
        root.setExpanded(true);
        myLibrariesRoot = new TreeItem(CommonStrings.getString("libraries.my"));
        myLibrariesRoot.setGraphic(new ImageView("/images/toolbar/cloud-16.png"));
        myLibrariesRoot.setExpanded(true);
        root.getChildren().add(myLibrariesRoot);

        sharedLibrariesRoot = new TreeItem(CommonStrings.getString("libraries.shared"));
        sharedLibrariesRoot.setExpanded(true);
        sharedLibrariesRoot.setGraphic(new ImageView("/images/toolbar/user-group-16.png"));
        root.getChildren().add(sharedLibrariesRoot);

        searchTreeItem = new TreeItem(CommonStrings.getString("search"));
        searchTreeItem.setGraphic(new ImageView("/images/toolbar/search-16.png"));
        root.getChildren().add(searchTreeItem);


        if(isShowCatalogTemplates()) {
            catalogTreeItem = new TreeItem(CommonStrings.getString("catalog"));
            catalogTreeItem.setGraphic(new ImageView("/images/toolbar/catalog.png"));
            root.getChildren().add(catalogTreeItem);
        }

        buildLibrariesTreeContent(groups);

        if(!Database.DB.publicLibraries().isEmpty()) {
            buildPublicLibrariesTreeContent(root);
        }

        librariesTree.setRoot(root);
    }

    /**
     * A protected hook. A subclass returning false leaves the catalog node out of newly built
     * trees.
     */
    protected boolean isShowCatalogTemplates() {
        return true;
    }

    /**
     * Public libraries are added in collator title order, skipping any UUID already present as an
     * own or shared library.
     */
    private void buildPublicLibrariesTreeContent(TreeItem root) {
        root.getChildren().add(2, createPublicLibrariesTreeItem());

        Database.DB.publicLibraries().values()
                .stream()
                .sorted(getLibraryDescriptorComparator())
                .filter(lib -> !librariesTreeItems.containsKey(lib.mModel.mUUID))
                .forEach(lib -> addLibraryTreeItem(lib, publicLibraries));
    }

    /**
     * Both maps are cleared because this also runs on every refresh. Groups go in first, so
     * obtainLibraryTreeParent can find them, and each parent is re-sorted after each group insert.
     * Libraries are then appended in the already-sorted cloudLibs order, so within every parent
     * the groups come first and the libraries follow in title order without another sort.
     */
    private void buildLibrariesTreeContent(List<LibrariesGroupModel3> groups) {
        librariesTreeItems.clear();
        groupsTreeItems.clear();

        for(LibrariesGroupModel3 group : groups) {
            TreeItem<String> groupRoot = group.getOwner().equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : sharedLibrariesRoot;
            addGroupTreeItem(group, groupRoot);
            groupRoot.getChildren().sort(new TreeItemComparator());
        }

        for(LibraryDescriptor3 lib : cloudLibs){
            addLibraryTreeItem(lib, obtainLibraryTreeParent(lib));
        }
    }

    /**
     * Adds a group's item under the given parent and registers it by group id. Any earlier item
     * with the same id is replaced in the map.
     */
    private TreeItem<GroupTreeItem> addGroupTreeItem(LibrariesGroupModel3 group, TreeItem parent) {
        TreeItem<GroupTreeItem> item = GroupTreeItem.createTreeItem(group);
        parent.getChildren().add(item);
        groupsTreeItems.put(group.getId(), item);
        return item;
    }


    /**
     * A library goes into its group's folder only when that group is present in the tree.
     * Otherwise the owner decides between My and Shared libraries. For example, a library with
     * groupId 7 whose group was not returned falls back to its owner's root.
     */
    private TreeItem obtainLibraryTreeParent(LibraryDescriptor3 lib) {
        if(lib.groupId != null && groupsTreeItems.containsKey(lib.groupId)) {
            return groupsTreeItems.get(lib.groupId);
        }
        return lib.mOwner.equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : sharedLibrariesRoot;
    }

    /**
     * Frozen libraries are drawn greyed. The item is registered by UUID, and a repeated UUID
     * replaces the earlier map entry.
     */
    private void addLibraryTreeItem(LibraryDescriptor3 lib, TreeItem parent) {
        TreeItem<LibraryTreeItem> item = createLibraryTreeItem(lib, lib.mFrozen);
        parent.getChildren().add(item);
        librariesTreeItems.put(lib.mModel.mUUID, item);
    }

    /**
     * A saturation of -1 in ColorAdjust removes all colour, giving the monochrome icon used for
     * frozen libraries.
     */
    private TreeItem<LibraryTreeItem> createLibraryTreeItem(LibraryDescriptor3 lib, boolean disabled) {
        TreeItem<LibraryTreeItem> item = new TreeItem<>(new LibraryTreeItem(lib));
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(lib, 16));
        if(disabled){
            ColorAdjust monochrome = new ColorAdjust(0,-1,0,0);
            imageView.setEffect(monochrome);
        }
        item.setGraphic(imageView);
        return item;
    }

    /**
     * Dispatches on the newly selected item. Null clears the pane, and a frozen library bounces
     * back to the welcome pane with a dialog. Search, catalog, My libraries and groups each open
     * their pane, while Shared and public folder nodes leave the current pane unchanged. The
     * frozen case is deferred with runLater so the selection is changed after this change event
     * has finished.
     */
    private void optionLibrariesTree() {
        librariesTree.setShowRoot(false);
        librariesTree.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem>) (observable, oldValue, newValue) -> {
            TreeItem item = newValue;
            if(item == null) {
                clearContent();
            }
            else if(item.getValue() instanceof LibraryTreeItem){
                LibraryTreeItem libraryTreeItem = (LibraryTreeItem) item.getValue();
                if(libraryTreeItem.cloudDescriptor.mFrozen) {
                    Platform.runLater(() -> {
                        gotoWelcome();
                        showLibraryFrozenDialog(libraryTreeItem.cloudDescriptor);
                    });
                }
                else {
                    openLibrary(libraryTreeItem.cloudDescriptor);
                }
            }
            else if(item == searchTreeItem) {
                openSearch();
            }
            else if(item == catalogTreeItem) {
                openCatalog();
            }
            else if(item == myLibrariesRoot) {
                openWelcome();
            }
            else if(item.getValue() instanceof GroupTreeItem) {
                openLibrariesGroup(((GroupTreeItem)item.getValue()).group);
            }
        });

        librariesTree.setContextMenu(createLibrariesContextMenu());

        // Selecting My libraries at the end opens the welcome pane as the first screen.
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    /**
     * Shows the libraries in the group's pane whose groupId equals the group id. All groups share
     * the "group" status source.
     */
    private void openLibrariesGroup(LibrariesGroupModel3 group) {
        LibrariesGroupController controller = (LibrariesGroupController) openMainContent("/views/libraries_group.fxml", null);
        controller.init(group, cloudLibs.stream().filter(l -> l.groupId != null && group.getId() == l.groupId).collect(Collectors.toList()));
        setCurrentStatusSource("group");
    }

    private void showLibraryFrozenDialog(LibraryDescriptor3 cloudDescriptor) {
        new CloudLimitDialog(
                cloudDescriptor.mModel.mTitle,
                CommonStrings.getString("limit.library.frozen")
        ).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Goes through selection, so the listener is what actually loads the welcome pane.
     */
    public void gotoWelcome() {
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    /**
     * The welcome pane is told whether My libraries has any children, counting groups as well.
     */
    private void openWelcome() {
        WelcomeController controller = (WelcomeController) openMainContent("/views/welcome.fxml", null);
        controller.init(getMyLibrariesCount() > 0);
        setCurrentStatusSource("welcome");
    }

    /**
     * The selection is cleared first because the listener clears the content on null. Clearing
     * after loading would wipe out the upgrade pane. The pane is initialised with the last known
     * storage model.
     */
    public void openUpgrade () {
        librariesTree.getSelectionModel().select(null);
        MementoApp.app.gaEventHit("limit", "open_upgrade", null);
        UpgradeStorageController controller = (UpgradeStorageController) openMainContent("/views/upgrade.fxml", null);
        controller.init(storage);
        setCurrentStatusSource("upgrade");
    }

    private void openCatalog() {
        CatalogController controller = (CatalogController) openMainContent("/views/catalog.fxml", null);
        setCurrentStatusSource("catalog");
    }


    /**
     * Each entry except refresh gets a binding computed from the current tree selection, and
     * several also watch the content pane. It is protected so subclasses can supply another menu.
     */
    protected ContextMenu createLibrariesContextMenu() {
        MenuItem[] items = {
                UIUtils.createMenuItem("library.new", null, event -> onNewLibrary(event), null, createIsGroupOrRootOwnerBinding()),
                UIUtils.createSeparatorMenuItem(createIsGroupOrRootOwnerBinding()),
                UIUtils.createMenuItem("refresh", null, event -> refresh(event), null, null),
                UIUtils.createMenuItem("edit", null, event -> onEdit(event), null, createIsLibraryOrGroupOwnerBinding()),
                UIUtils.createMenuItem("copy", null, event -> onCopyLibrary(event), null, createIsLibraryOwnerBinding()),
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("library.move", null, event -> openMoveLibraryDialog(getSelectedLibrary()), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.permissions", null, event -> new LibraryPermissionsDialog(getSelectedLocalLibrary()).show(), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.scripts", null, event -> new LibraryTriggersDialog(getSelectedLocalLibrary()).show(), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.redownload", null, event -> redownloadLibrary(getSelectedLibrary()), null,
                        Bindings.createBooleanBinding(() -> getSelectedLocalLibrary() != null, librariesTree.getSelectionModel().selectedItemProperty())),
                UIUtils.createMenuItem("library.properties", null, event -> new LibraryPropertiesDialog(getSelectedLibrary()).showAndWait(), null,
                        Bindings.createBooleanBinding(() -> getSelectedLibrary() != null, librariesTree.getSelectionModel().selectedItemProperty())),
                UIUtils.createSeparatorMenuItem(createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("delete", null, event -> onDelete(event), null, createIsCanDeleteLibraryOrGroupBinding()),
                UIUtils.createMenuItem("library.detach", null, event -> onDetachPublicLibrary(event), null, createIsPublicLibraryBinding()),
        };

        return new ContextMenu(items);
    }


    /**
     * Works only on a downloaded library. structureCopy returns a new library with its field
     * templates, which the editor opens as a new library.
     */
    private void onCopyLibrary(ActionEvent actionEvent) {
        LocalLibrary library = getSelectedLocalLibrary();
        if(library != null) {
            Pair<LocalLibrary,List<FieldTemplate>> copy = library.structureCopy();
            MementoApp.app.openEditLibrary(copy.getKey(), copy.getValue());
            MementoApp.app.gaEventHit("feature", "copy_library_structure", null);
        }
    }

    /**
     * After confirmation the local copy is deleted and the library reopened. With no local copy,
     * openLibrary shows the download pane, whose download is then started at once, so the library
     * is fetched again.
     */
    private void redownloadLibrary(LibraryDescriptor3 selectedLibrary) {
        Alert dialog = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("library.redownload"));
        dialog.setContentText(String.format(CommonStrings.getString("library.redownload.confirmation"), selectedLibrary.mModel.mTitle));
        if(dialog.showAndWait().get() == ButtonType.OK) {
            Database.DB.deleteLibrary(selectedLibrary.mModel.mUUID);
            reopenLibrary();
            if(contentController instanceof DownloadLibraryController){
                ((DownloadLibraryController)contentController).OnDownloadLibrary(null);
            }
        }
    }

    /**
     * A downloaded library takes precedence over a group. A library that is not downloaded and is
     * not a group leads to no action.
     */
    private void onEdit(ActionEvent actionEvent) {
        if(getSelectedLocalLibrary() != null) {
            MementoApp.app.openEditLibrary(getSelectedLocalLibrary());
        }
        else if(getSelectedLibrariesGroup() != null) {
            editGroup(getSelectedLibrariesGroup());
        }
    }

    /**
     * Only groups owned by the current user are offered as move targets, sorted by title.
     */
    private List<LibrariesGroupModel3> listLibrariesGroups(){
        return groupsTreeItems.values().stream()
                .map(t -> t.getValue().group)
                .filter(g -> g.getOwner().equals(MementoAPI.GET.getUserName()))
                .sorted(Comparator.comparing(LibrariesGroupModel3::getTitle))
                .collect(Collectors.toList());
    }

    /**
     * The tree is updated only once SetLibraryGroupService succeeds. A null selected group is
     * passed through and treated as My libraries by onMovedLibraryToGroup.
     */
    private void openMoveLibraryDialog(LibraryDescriptor3 selectedLocalLibrary) {
        LibrariesGroupsDialog librariesGroupsDialog = new LibrariesGroupsDialog(selectedLocalLibrary, listLibrariesGroups());
        librariesGroupsDialog.showAndWait().ifPresent(b ->
                        {
                            if (b == ButtonType.OK) {
                                LibrariesGroupModel3 group = librariesGroupsDialog.getSelectedGroup();
                                SetLibraryGroupService setLibraryGroupService = new SetLibraryGroupService(selectedLocalLibrary, group);
                                setLibraryGroupService.setOnSucceeded(event -> onMovedLibraryToGroup(selectedLocalLibrary, group));
                                setLibraryGroupService.start();
                            }
                        }
        );
    }

    /**
     * The item is moved from its old parent to the target, and that parent is re-sorted. The
     * descriptor's groupId is updated so later group panes filter correctly. The target is
     * expanded and the moved library reselected, which reopens it.
     */
    private void onMovedLibraryToGroup(LibraryDescriptor3 library, @Nullable LibrariesGroupModel3 group) {
        TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(library.mModel.mUUID);
        TreeItem groupTreeItem = group != null ? groupsTreeItems.get(group.getId()) : myLibrariesRoot;
        libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
        groupTreeItem.getChildren().add(libraryTreeItem);
        groupTreeItem.getChildren().sort(new TreeItemComparator());
        library.groupId = group != null ? group.getId() : null;
        if(!groupTreeItem.isExpanded()) {
            groupTreeItem.setExpanded(true);
        }
        librariesTree.getSelectionModel().select(libraryTreeItem);
    }

    /**
     * True only for a downloaded library the user owns. The binding also depends on the content
     * children, so it re-evaluates after a pane swap such as a finished download.
     */
    private BooleanBinding createIsLibraryOwnerBinding() {
        return Bindings.createBooleanBinding(
                () -> getSelectedLocalLibrary() != null && getSelectedLocalLibrary().isOwner(),
                librariesTree.getSelectionModel().selectedItemProperty(),
                libraryContainer.getChildren());
    }

    /**
     * True when the selected item is a group owned by the signed-in user.
     */
    private BooleanBinding createIsGroupOwnerBinding() {
        return Bindings.createBooleanBinding(
                () ->
                        getSelectedLibrariesGroup() != null &&
                                MementoAPI.GET.getUserName().equals(getSelectedLibrariesGroup().getOwner())
                ,
                librariesTree.getSelectionModel().selectedItemProperty(),
                libraryContainer.getChildren());
    }

    private BooleanBinding createIsLibraryOrGroupOwnerBinding() {
        return Bindings.or(createIsLibraryOwnerBinding(), createIsGroupOwnerBinding());
    }

    /**
     * Library ownership is taken from the cloud descriptor rather than the local copy, so
     * libraries that are not downloaded can still be deleted by their owner.
     */
    private BooleanBinding createIsCanDeleteLibraryOrGroupBinding() {
        return Bindings.or(
                Bindings.createBooleanBinding(
                    () -> getSelectedLibrary() != null && getSelectedLibrary().mOwner.equals(MementoAPI.GET.getUserName()),
                    librariesTree.getSelectionModel().selectedItemProperty(),
                    libraryContainer.getChildren()
                ),
                createIsGroupOwnerBinding()
        );
    }

    /**
     * Enables adding a library when My libraries or an owned group is selected.
     */
    private BooleanBinding createIsGroupOrRootOwnerBinding() {
        return Bindings.or(
                Bindings.createBooleanBinding(
                        () -> myLibrariesRoot == librariesTree.getSelectionModel().getSelectedItem(),
                        librariesTree.getSelectionModel().selectedItemProperty(),
                        libraryContainer.getChildren()
                ),
                createIsGroupOwnerBinding()
        );
    }

    /**
     * True when the selected item sits directly in the public libraries folder.
     */
    private BooleanBinding createIsPublicLibraryBinding() {
        return Bindings.createBooleanBinding(
                () -> librariesTree.getSelectionModel().getSelectedItem() != null &&
                        ((TreeItem)librariesTree.getSelectionModel().getSelectedItem()).getParent() == publicLibraries,
                librariesTree.getSelectionModel().selectedItemProperty());
    }

    /**
     * After confirmation the local copy and the tree item are removed. removeActiveLibrary is
     * called through deleteLibraryTreeItem.
     */
    private void onDetachPublicLibrary(ActionEvent actionEvent) {
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("library.detach"));
        alert.setContentText(String.format(CommonStrings.getString("library.detach.confirmation"), getSelectedLibrary().mModel.mTitle));
        if(alert.showAndWait().get() == ButtonType.OK){
            String libUUID = getSelectedLibrary().mModel.mUUID;
            Database.DB.deleteLibrary(libUUID);
            deleteLibraryTreeItem(libUUID);
        }
    }

    /**
     * For a library, the tree item and cloudLibs entry are removed first, and then
     * DeleteLibraryService is started with no handlers attached here. For an owned group, its
     * folder is removed, its children are moved to My libraries, and the server delete is started.
     */
    private void onDelete(ActionEvent actionEvent) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if(getSelectedLibrary() != null) {
            final LibraryDescriptor3 library = getSelectedLibrary();
            alert.setContentText(String.format(CommonStrings.getString("library.delete.confirmation"), library.mModel.mTitle));
            if(alert.showAndWait().get() == ButtonType.OK){
                deleteLibraryTreeItem(library.mModel.mUUID);
                cloudLibs.remove(library);
                new DeleteLibraryService(library.mModel.mUUID).start();

                MementoApp.app.gaEventHit("feature", "delete_library", null);
            }
        }
        else if(getSelectedLibrariesGroup() != null) {
            alert.setContentText(String.format(CommonStrings.getString("groups.delete_confirmation"), getSelectedLibrariesGroup().getTitle()));
            if(alert.showAndWait().get() == ButtonType.OK){
                final LibrariesGroupModel3 group = getSelectedLibrariesGroup();
                deleteGroupTreeItem(group);
                new DeleteLibrariesGroupService(group.getId()).start();
                MementoApp.app.gaEventHit("feature", "delete_libraries_group", null);
            }
        }
    }

    /**
     * The group is removed from both its parent and the map before its children are re-homed.
     * Clearing the selection afterwards clears the content pane through the listener.
     */
    private void deleteGroupTreeItem(LibrariesGroupModel3 group) {
        TreeItem<GroupTreeItem> groupTreeItem = groupsTreeItems.get(group.getId());
        groupTreeItem.getParent().getChildren().remove(groupTreeItem);
        groupsTreeItems.remove(group.getId());
        moveGroupChildrenToRoot(groupTreeItem);
        librariesTree.getSelectionModel().select(null);
    }

    /**
     * Each child is detached from the group through the iterator before being appended to My
     * libraries. The final sort keeps groups ahead of the moved libraries.
     */
    private void moveGroupChildrenToRoot(TreeItem<GroupTreeItem> groupTreeItem) {
        Iterator<TreeItem<GroupTreeItem>> it = groupTreeItem.getChildren().iterator();
        while(it.hasNext()){
            TreeItem childTreeItem = it.next();
            it.remove();
            groupTreeItem.getChildren().remove(childTreeItem);
            myLibrariesRoot.getChildren().add(childTreeItem);
        }
        myLibrariesRoot.getChildren().sort(new TreeItemComparator());
    }

    /**
     * Removes the item from the tree and the map, clears the selection and thus the content pane,
     * and drops the UUID from the app's active libraries.
     */
    private void deleteLibraryTreeItem(String libUUID) {
        TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(libUUID);
        libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
        librariesTreeItems.remove(libUUID);
        librariesTree.getSelectionModel().select(null);

        MementoApp.removeActiveLibrary(libUUID);
    }

    /**
     * The tree rebuild happens later in onUpdateLibrariesList when the service succeeds. An open
     * library pane also pulls its entries right away.
     */
    public void refresh(ActionEvent actionEvent) {
        updateLibraryListService.restart();
        if(contentController instanceof LibraryController){
            ((LibraryController)contentController).pullEntries();
        }
    }

    /**
     * Returns null unless the selected item is a library.
     */
    private LibraryDescriptor3 getSelectedLibrary() {
        TreeItem item = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        return item != null && item.getValue() instanceof LibraryTreeItem ? ((LibraryTreeItem) item.getValue()).cloudDescriptor : null;
    }

    /**
     * Returns null when no library is selected or the selected one has no local copy.
     */
    private LocalLibrary getSelectedLocalLibrary() {
        LibraryDescriptor3 descriptor = getSelectedLibrary();
        return descriptor != null ?  Database.DB.libraries().get(descriptor.mModel.mUUID) : null;
    }

    /**
     * With no local copy, the download pane opens and any pending entry UUID stays pending. With a
     * local copy, the password check runs first, and a cancelled prompt returns before the status
     * source changes. The library pane then gets the pending entry UUID, taken and cleared in one
     * step. The status source is the library UUID, matching the keys used by
     * LibraryOperationEvent.
     */
    public void openLibrary(LibraryDescriptor3 cloudDescriptor) {
        log.info("Open cloud library, title: " + cloudDescriptor.mModel.mTitle + ", id: " + cloudDescriptor.mModel.mUUID);
        LocalLibrary localLibrary = Database.DB.libraries().get(cloudDescriptor.mModel.mUUID);
        if(localLibrary == null) {
            openMainContent("/views/download_library.fxml", controller -> ((DownloadLibraryController) controller).setCloudDescriptor(cloudDescriptor));
        }
        else {
            if(!checkEncryptedLibraryPass(localLibrary)){
                return;
            }
            openMainContent("/views/library.fxml", controller -> ((LibraryController)controller).init(localLibrary, selectEntryUUID.getAndSet(null)));
        }
        System.gc();
        setCurrentStatusSource(cloudDescriptor.mModel.mUUID);
    }

    /**
     * Prompts only when the library is encrypted and the key does not accept the current password.
     * A cancelled prompt clears the pane and returns false. Otherwise the key is decrypted with
     * the entered password, wrapped in a new LibraryKeyItem and persisted.
     */
    private boolean checkEncryptedLibraryPass(LocalLibrary localLibrary) {
        if(localLibrary.isEncrypted() && !localLibrary.getLibKey().isRightCurrentPass()) {
            EnterLibraryPassDialog dialog = new EnterLibraryPassDialog(localLibrary.getLibKey().getPassHash());
            Optional<String> result = dialog.showAndWait();
            if(!result.isPresent()){
                clearContent();
                return false;
            }
            localLibrary.setLibKey(LibraryKeyItem.create(localLibrary.getLibKey().getLibraryKeyDecrypted(result.get())));
            localLibrary.persist();
        }
        return true;
    }

    /**
     * The entry UUID is stored before selecting, because the selection change opens the library
     * synchronously and consumes it. If that library is already selected, no change event fires
     * and the UUID stays pending for the next open.
     */
    public void showEntry(Entry entry) {
        selectEntryUUID.set(entry.getUUID());
        librariesTree.getSelectionModel().select(librariesTreeItems.get(entry.getLibUUID()));
    }

    public void showLibrary(String libUUID) {
        librariesTree.getSelectionModel().select(librariesTreeItems.get(libUUID));
    }

    /**
     * The previous controller is unsubscribed before the new FXML is loaded, with string resources
     * and, for the THIN build, the extra loader customisation. The new node replaces the container
     * content. The new controller gets this main controller, then the init function, then its
     * menus, and only then joins the event bus, so it receives no events before it is set up. A
     * load failure is rethrown unchecked.
     */
    private Object openMainContent(String resource, Consumer<Object> initFunction) {
        if(contentController != null){
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
            new ThinFXMLLoaderCustomizer().customize(loader);
        }
        try {
            libraryContainer.getChildren().setAll((Node) loader.load());
        } catch (IOException e) {
            throw new RuntimeException("Can't load fxml " + resource, e);
        }
        contentController = loader.getController();
        if(contentController instanceof IMainControllerChildren){
            ((IMainControllerChildren)contentController).setMainController(this);
        }
        if(initFunction != null){
            initFunction.accept(contentController);
        }
        customizeMainMenu(contentController);
        MementoApp.app.getEventBus().subscribe(contentController);
        return contentController;
    }

    /**
     * Unsubscribes and forgets the current controller and empties the container. Passing null to
     * customizeMainMenu empties the three menus so they hide.
     */
    public void clearContent(){
        if(contentController != null){
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }
        libraryContainer.getChildren().clear();
        contentController = null;
        customizeMainMenu(contentController);
    }

    /**
     * All three menus are emptied first, so a pane that is not an IMainMenuCustomizer leaves them
     * empty and hidden.
     */
    public void customizeMainMenu(Object controller) {
        mainMenuEdit.getItems().clear();
        mainMenuData.getItems().clear();
        mainMenuView.getItems().clear();

        if(controller != null && controller instanceof IMainMenuCustomizer){
            ((IMainMenuCustomizer)controller).customizeMainMenu(mainMenuEdit, mainMenuData, mainMenuView);
        }
    }

    /**
     * The library UUID has to be read before openMainContent replaces the library controller.
     */
    private void openSearch() {
        String searchLibraryFilterUUID = searchByLibrary.getAndSet(false) && (contentController instanceof LibraryController) ? ((LibraryController) contentController).getLibrary().getUuid() : null;
        SearchController controller = (SearchController) openMainContent("/views/search.fxml", null);
        if(searchLibraryFilterUUID != null){
            controller.setFilterLibrary(searchLibraryFilterUUID);
        }
        setCurrentStatusSource("search");
    }

    /**
     * Called by FXMLLoader. Menu visibility is bound to item presence and customizeMainMenu(null)
     * empties them, so Edit, Data and View start hidden. This controller is subscribed to the
     * event bus here, separately from the content controllers.
     */
    public void initialize(URL location, ResourceBundle resources) {
        initLanguageMenuItem();

        console.managedProperty().bind(console.visibleProperty());

        MementoApp.app.getEventBus().subscribe(this);

        updateLibraryListService.setOnSucceeded(event -> onUpdateLibrariesList(event));

        mainMenuData.visibleProperty().bind(Bindings.isNotEmpty(mainMenuData.getItems()));
        mainMenuView.visibleProperty().bind(Bindings.isNotEmpty(mainMenuView.getItems()));
        mainMenuEdit.visibleProperty().bind(Bindings.isNotEmpty(mainMenuEdit.getItems()));

        pricingMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        usersManagerMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        customizeMainMenu(null);
        mainMenuBetaChannel.setSelected(MementoApp.app.getUserConfigHelper().isBetaChannel());
        mainMenuBetaChannel.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> MementoApp.app.getUserConfigHelper().setBetaChannel(newValue));

        MementoThemeSettings theme = MementoApp.app.getUserConfigHelper().getTheme();
        bootstrapTheme.setSelected(theme.getTheme() == MementoTheme.BOOTSTRAP);
        classicTheme.setSelected(theme.getTheme() == MementoTheme.CLASSIC);
    }

    /**
     * Languages are sorted by their names in the current UI language. Only the language code
     * decides which radio item starts selected, so en_US and en_GB both match a current "en".
     */
    private void initLanguageMenuItem () {
        ToggleGroup toggleGroup = new ToggleGroup();

        Locale currentLang = LanguageManager.GET.getLangLocale();

        languageMenuItem.getItems().addAll(
                Arrays.stream(LanguageManager.GET.getLanguages())
                .sorted(Comparator.comparing(l -> l.getDisplayLanguage(currentLang)))
                .map(locale -> {
                    RadioMenuItem item = new RadioMenuItem(locale.getDisplayLanguage(currentLang));
                    item.setToggleGroup(toggleGroup);
                    item.setSelected(currentLang.getLanguage().equals(locale.getLanguage()));
                    item.setOnAction(event -> onChangeLanguage(locale));
                    return item;
                }).collect(Collectors.toList())
        );
    }

    /**
     * The choice is stored, and the app returns to the login view.
     */
    private void onChangeLanguage(Locale locale) {
        LanguageManager.GET.selectLang(locale);
        MementoApp.app.gaEventHit("config", "lang", locale.getLanguage());
        MementoApp.app.gotoLogin();
    }

    //on fx thread
    private void onUpdateLibrariesList(WorkerStateEvent workerStateEvent) {
        // Refreshed-list handler. The selection and the expanded groups are captured before the
        // roots are emptied, because all own and shared items are rebuilt as new objects. They are
        // then restored by UUID and group id onto the new items.
        this.cloudLibs = new ArrayList<>(updateLibraryListService.getValue().getLibraries());
        MementoApp.updateActiveLibraries(this.cloudLibs);

        sortLibs();
        LibraryDescriptor3 selectedLibrary = getSelectedLibrary();
        Set<Long> expandedGroups = getExpandedGroups();

        myLibrariesRoot.getChildren().clear();
        sharedLibrariesRoot.getChildren().clear();
        setStorageSpace(updateLibraryListService.getValue().getUserStorage());
        buildLibrariesTreeContent(updateLibraryListService.getValue().getLibrariesGroups());
        // Public items are not rebuilt, but buildLibrariesTreeContent cleared the map, so they are
        // registered again. putIfAbsent keeps an own or shared item when the same UUID exists
        // there.
        if(publicLibraries != null) {
            for(Object child : publicLibraries.getChildren()) {
                TreeItem<LibraryTreeItem> publicItem = (TreeItem<LibraryTreeItem>) child;
                librariesTreeItems.putIfAbsent(publicItem.getValue().cloudDescriptor.mModel.mUUID, publicItem);
            }
        }

        // Selecting the rebuilt item for the same UUID fires the listener and reopens the library.
        // A library no longer listed maps to null.
        if(selectedLibrary != null) {
            librariesTree.getSelectionModel().select(librariesTreeItems.get(selectedLibrary.mModel.mUUID));
        }
        expandedGroups.stream().filter(groupsTreeItems::containsKey).forEach(id -> groupsTreeItems.get(id).setExpanded(true));
        // An open upgrade pane is shown the plan just stored by setStorageSpace.
        if(contentController instanceof UpgradeStorageController) {
            ((UpgradeStorageController)contentController).setCurrentPlan(storage);
        }
    }

    /**
     * Ids of the group folders currently expanded, read before a rebuild discards them.
     */
    private Set<Long> getExpandedGroups() {
        return groupsTreeItems.values().stream()
                .filter(TreeItem::isExpanded)
                .map(g -> g.getValue().group.getId())
                .collect(Collectors.toSet());
    }

    private void sortLibs() {
        cloudLibs.sort(getLibraryDescriptorComparator());
    }

    /**
     * Orders libraries by title with TextUtils.compareWithCollator, so the order is locale-aware
     * rather than the plain comparison used by TreeItemComparator.
     */
    private Comparator<LibraryDescriptor3> getLibraryDescriptorComparator() {
        return (o1, o2) -> TextUtils.compareWithCollator(o1.mModel.mTitle, o2.mModel.mTitle);
    }

    /**
     * Reloads the selected library's pane. Returns its LibraryController, or null when nothing is
     * selected, the download pane was shown instead, or the password prompt was cancelled.
     */
    public LibraryController reopenLibrary() {
        LibraryDescriptor3 library = getSelectedLibrary();
        if(library != null) {
            openLibrary(library);
            return contentController instanceof LibraryController ? ((LibraryController) contentController) : null;
        }
        return null;
    }

    /**
     * bind() replaces any earlier binding, so switching source, for example from "search" to a
     * library UUID, immediately shows that source's last text, progress and icon. The icon and the
     * "more" link are hidden while their values are null. The link reads the builder when clicked,
     * so it uses the latest one set.
     */
    public void setCurrentStatusSource(String sourceKey){
        StatusDescription statusDescription = getStatusDescription(sourceKey);

        statusText.textProperty().bind(statusDescription.text);
        statusProgress.visibleProperty().bind(statusDescription.progress);
        statusIcon.imageProperty().bind(statusDescription.iconImage);
        statusIcon.visibleProperty().bind(statusDescription.iconImage.isNotNull());
        statusMore.visibleProperty().bind(statusDescription.consoleBuilder.isNotNull());

        statusMore.setOnAction(event -> {
            consoleList.getItems().clear();
            statusDescription.consoleBuilder.get().customizeConsoleList(consoleList);
            consoleTitle.setText(statusDescription.consoleBuilder.get().getConsoleTitle());
            console.setVisible(true);
        });
    }

    /**
     * Get-or-create, synchronized so two callers cannot create separate descriptions for the same
     * key.
     */
    private synchronized StatusDescription getStatusDescription(String sourceKey) {
        StatusDescription status = statusMap.get(sourceKey);
        if (status == null) {
            status = new StatusDescription();
            statusMap.put(sourceKey, status);
        }
        return status;
    }

    /**
     * The limit text shows the storage maximum in readable units, so storage must already be set.
     */
    @Handler
    public void onFullStorageEvent(FullStorageEvent event){
        new CloudLimitDialog(
                "limit.storage.title",
                String.format(CommonStrings.getString("limit.storage.text"), FileUtils.byteCountToDisplaySize(storage.getMax()))
        ).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Logs out only while a session still exists, so an event arriving after the session ended
     * does nothing.
     */
    @Handler
    public void onLogoutEvent(LogoutEvent event) {
        if(MementoAPI.GET.isHaveSession()) {
            logout(null);
        }
    }

    /**
     * Shared result handler for the limit dialogs: only a button with APPLY data opens the upgrade
     * pane, and other buttons close the dialog.
     */
    private Consumer<ButtonType> ifPresentOpenUpgrade() {
        return buttonType -> {
            if (buttonType.getButtonData() == ButtonBar.ButtonData.APPLY) {
                openUpgrade();
            }
        };
    }

    /**
     * The update is posted with runLater because the StatusDescription properties may be bound to
     * status-bar widgets.
     */
    @Handler
    public void onLibraryOperationEvent(final LibraryOperationEvent event){
        Platform.runLater(() -> getStatusDescription(event.getLibUUID()).set(event));
    }

    @Handler
    public void onUpdateStorageEvent(UpdateStorageEvent event){
        setStorageSpace(event.getStorage());
    }

    /**
     * A new library clears the selection and triggers a full list refresh. For other changes, an
     * open library pane is refreshed when the event is local. The matching tree item then gets a
     * new value built from the updated descriptor, so the title redraws, and a freshly loaded
     * icon.
     */
    @Handler
    public void onChangeLibraryEvent(ChangeLibraryEvent event) {
        if(event.isNewLibrary()){
            librariesTree.getSelectionModel().select(null);
            refresh(null);
            return;
        }
        if(event.isLocally()){
            if(contentController instanceof LibraryController){
                ((LibraryController)contentController).refreshLocally(event.getLibrary());
            }
        }
        LocalLibrary library = event.getLibrary();
        TreeItem<LibraryTreeItem> treeItem = librariesTreeItems.get(library.getUuid());
        if(treeItem != null) {
            treeItem.setValue(new LibraryTreeItem(library.updateDescriptor(treeItem.getValue().cloudDescriptor)));
            treeItem.setGraphic(new ImageView(LibraryIconLoader.GET.loadLibraryIcon(library, 16)));
        }
    }

    /**
     * Lite mode is on when the desktop version is "lite" and the account is not corporate. The
     * percentage is computed in long arithmetic and then truncated to int. For example, 250 MB
     * used of 1000 MB gives 250×100/1000 = 25, shown as "25%".
     */
    public void setStorageSpace(UserStorageModel3 storage){
        MementoApp.app.setLite("lite".equals(storage.getDesktopVersion()) && !MementoAPI.GET.isCorporate());
        this.storage = storage;
        storageSpaceLabel.setText(String.format(CommonStrings.getString("cloud_storage_space"),
                FileUtils.byteCountToDisplaySize(storage.getUsed()),
                String.valueOf((int) (storage.getUsed() * 100l / storage.getMax())) + "%",
                FileUtils.byteCountToDisplaySize(storage.getMax())
        ));
    }

    /**
     * True for the "FREE" plan on a non-corporate account. Requires storage to have been set.
     */
    public boolean isFree() {
        return storage.getPlan().equals("FREE") && !MementoAPI.GET.isCorporate();
    }
}
