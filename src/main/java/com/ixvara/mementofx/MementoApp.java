/*
 * JavaFX application object that holds the client's shared state and switches the main window
 * between login and the main view. init loads the bundled and user properties and sets up the
 * build type, server limits, event bus and optional analytics; start shows the splash and passes
 * to gotoLogin when the splash calls back; onLoginFinished then builds the main view. Static
 * helpers reach the single instance through app, and other methods open themed entry, picker and
 * library windows.
 */
package com.ixvara.mementofx;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.EditLibraryController;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.SelectEntryController;
import com.ixvara.mementofx.controllers.SplashScreenController;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.stages.BulkEditEntriesStage;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.stages.ViewEntryStage;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.GABuilder;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.mementofx.utils.UserConfigHelper;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.engio.mbassy.bus.MBassador;

/**
 * The application: owns the main window, the event bus, the bundled app properties and the user
 * config, and opens the entry and library windows. Start order: splash (which runs InitAppService),
 * then login, then the main window.
 */
public class MementoApp extends Application {
    private static final Logger log = Logger.getLogger(MementoApp.class.getName());

    /**
     * Bundled app properties: version, build_number, build_time, endpoint, and optionally
     * build_type, ga_tracking_id, analytics_url, max_one_file_size, google_sign_in_url and
     * update_site.
     */
    private static final String APP_PROPERTIES = "/app.properties";
    /**
     * Resolved against SystemUtils.getAppDir() in init and read only when it already exists, so a
     * first run starts with an empty user config.
     */
    private static final String USER_CONFIG_FILE = "config.properties";
    private static final String HELP_URL = "http://help.app-home.example/?ht_kb_category=";
    /**
     * Used when the app properties give no max_one_file_size.
     */
    private static final long DEFAULT_MAX_ONE_FILE_SIZE = 10L * 1024 * 1024;

    /**
     * Assigned in the constructor, which the JavaFX runtime calls once per launch; static helpers
     * such as postEvent dereference it and fail with null before that.
     */
    public static MementoApp app;

    /**
     * UUIDs of the libraries in the current cloud list. Local copies of other libraries are kept
     * but not offered.
     */
    private static final Set<String> activeLibraries = ConcurrentHashMap.newKeySet();

    /**
     * Limits of the server in use.
     */
    public static class MementoServerProfile {
        public long maxOneFileSize;

        public MementoServerProfile(long maxOneFileSize) {
            this.maxOneFileSize = maxOneFileSize;
        }
    }

    /**
     * The primary stage handed to start; it shows the login and the main view in turn.
     */
    private Stage mainStage;
    /**
     * Non-null only between a finished login and the next gotoLogin; stop uses this to decide
     * whether to commit the database.
     */
    private MainController mainController;
    private final Properties properties = new Properties();
    private final Properties userConfig = new Properties();
    private UserConfigHelper userConfigHelper;
    private MBassador<Object> eventBus;
    private GoogleAnalytics googleAnalytics;
    private MementoServerProfile serverProfile;
    private boolean lite;

    public static void main(String[] args) {
        launch(args);
    }

    public MementoApp() {
        app = this;
    }

    @Override
    public void init() throws Exception {
        try (InputStream is = MementoApp.class.getResourceAsStream(APP_PROPERTIES)) {
            properties.load(is);
        }
        File configFile = new File(SystemUtils.getAppDir(), USER_CONFIG_FILE);
        if (configFile.exists()) {
            try (InputStream is = new FileInputStream(configFile)) {
                userConfig.load(is);
            }
        }
        // The helper is built around this same Properties object, so getUserConfig and
        // getUserConfigHelper work on one shared set of values.
        userConfigHelper = new UserConfigHelper(userConfig);

        // A system property of the same name (-Dbuild_type=THIN) overrides the bundled build type.
        MementoBuild.type = MementoBuild.MementoBuildType.valueOf(System.getProperty("build_type",
                properties.getProperty("build_type", MementoBuild.MementoBuildType.STANDARD.name())));
        // Parsed as a decimal byte count; e.g. max_one_file_size=5242880 gives a 5 MiB limit, and
        // an absent key falls back to the default.
        serverProfile = new MementoServerProfile(Long.parseLong(
                properties.getProperty("max_one_file_size", String.valueOf(DEFAULT_MAX_ONE_FILE_SIZE))));

        // Handler failures are logged; they never reach the code that posted the event.
        eventBus = new MBassador<>(error -> log.log(Level.SEVERE, "Event handler failed: " + error.getMessage(), error.getCause()));

        // Analytics are only sent when a tracking id is configured.
        // Both settings may also be given as system properties; analytics_url sends the hits elsewhere.
        String trackingId = System.getProperty("ga_tracking_id", properties.getProperty("ga_tracking_id"));
        String analyticsUrl = System.getProperty("analytics_url", properties.getProperty("analytics_url"));
        // An empty id counts as absent, leaving googleAnalytics null, so every hit method becomes
        // a no-op.
        if (trackingId != null && !trackingId.isEmpty()) {
            // With a custom URL the same address serves both plain and secure hits; without one
            // the library's default endpoints apply.
            googleAnalytics = analyticsUrl == null ? new GoogleAnalytics(trackingId)
                    : new GoogleAnalytics(new GoogleAnalyticsConfig().setHttpUrl(analyticsUrl).setHttpsUrl(analyticsUrl), trackingId);
        }
    }

    @Override
    public void start(Stage stage) {
        mainStage = stage;
        mainStage.setTitle(CommonStrings.getString("app_name"));
        mainStage.setOnCloseRequest(this::onMainStageCloseRequest);

        FXMLLoader loader = loadView("/views/splash_screen.fxml");
        Stage splashStage = new Stage(StageStyle.UNDECORATED);
        Scene scene = new Scene(loader.getRoot());
        initTheme(scene);
        splashStage.setScene(scene);
        splashStage.show();

        ((SplashScreenController) loader.getController()).init(() -> {
            // Runs when the splash controller calls back; the splash closes before the login view
            // appears in the main stage.
            splashStage.close();
            gotoLogin();
        });
    }

    @Override
    public void stop() {
        // After login the database is open, so late commits still waiting are written now.
        if (mainController != null) {
            Database.DB.commit();
        }
        if (googleAnalytics != null) {
            googleAnalytics.close();
        }
        eventBus.shutdown();
        ModelCache.INSTANCE.stop();
    }

    /**
     * Edit windows with changes get the chance to save first; if any stays open, the main window
     * stays open too.
     */
    private void onMainStageCloseRequest(WindowEvent event) {
        for (EditEntryStage stage : listOpenEditEntryStages()) {
            stage.showCloseNotificationDialog();
        }
        // The windows are listed again rather than reusing the first list, so only edit windows
        // still open after their dialogs block closing.
        if (!listOpenEditEntryStages().isEmpty()) {
            // Consuming the close request keeps the main stage, and so the application, open.
            event.consume();
        }
    }

    private List<EditEntryStage> listOpenEditEntryStages() {
        // Streams over a copy of Window.getWindows(), so windows opening or closing during the
        // walk don't disturb it; the result is a fresh list.
        return new ArrayList<>(Window.getWindows()).stream()
                .filter(w -> w instanceof EditEntryStage)
                .map(w -> (EditEntryStage) w)
                .collect(Collectors.toList());
    }

    /**
     * Loads a view with the string bundle, applying the thin customization in THIN builds.
     */
    private FXMLLoader loadView(String resource) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        // The thin customizer must run before load, while the controllers are still to be created.
        if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
            new ThinFXMLLoaderCustomizer().customize(loader);
        }
        try {
            loader.load();
        } catch (IOException e) {
            // The IOException becomes an unchecked RuntimeException naming the resource, so
            // callers need no catch and a broken view stops the caller at once.
            throw new RuntimeException("Can't load fxml " + resource, e);
        }
        return loader;
    }

    private void setMainContent(Parent root) {
        // A new Scene per switch, so each view gets the theme through initTheme; the stage is then
        // sized to the view and centred before it shows.
        Scene scene = new Scene(root);
        initTheme(scene);
        mainStage.setScene(scene);
        mainStage.sizeToScene();
        mainStage.centerOnScreen();
        mainStage.show();
    }

    /**
     * Shows the login view in the main window. The main view, if open, is closed and taken off the
     * event bus, together with its content.
     */
    public void gotoLogin() {
        // Content is cleared and the controller unsubscribed before the reference is dropped, so
        // the old view gets no more events; with mainController null, stop skips the database
        // commit.
        if (mainController != null) {
            mainController.clearContent();
            eventBus.unsubscribe(mainController);
            mainController = null;
        }
        mainStage.setTitle(CommonStrings.getString("app_name"));
        FXMLLoader loader = loadView("/views/login.fxml");
        setMainContent(loader.getRoot());
        ((LoginController) loader.getController()).init(this::onLoginFinished);
    }

    /**
     * Called by the login controller with the loaded libraries result; the profile is saved and
     * committed before the main view loads, then the libraries go to the controller and a page hit
     * for "main" is sent.
     */
    private void onLoginFinished(MementoGetMyLibrariesCommand3.GetMyLibrariesResult result) {
        // The account settings dialog reads the user's own profile from the database.
        Database.DB.userProfiles().put(MementoAPI.GET.getUserName(), result.getUserProfile());
        Database.DB.commit();

        FXMLLoader loader = loadView("/views/main.fxml");
        // Assigned before the scene is shown; from here stop commits the database and gotoLogin
        // will tear this view down.
        mainController = loader.getController();
        setMainContent(loader.getRoot());
        mainController.setCloudLibs(result);
        gaPageHit("main");
    }

    public Stage getMainStage() {
        return mainStage;
    }

    public MBassador<Object> getEventBus() {
        return eventBus;
    }

    /**
     * Delivers the event at once on the calling thread.
     */
    public static void postEvent(Object event) {
        app.eventBus.post(event).now();
    }

    public Properties getProperties() {
        return properties;
    }

    public Properties getUserConfig() {
        return userConfig;
    }

    public UserConfigHelper getUserConfigHelper() {
        return userConfigHelper;
    }

    /**
     * Delegates to the helper built in init around userConfig; nothing else in this class writes
     * the user config.
     */
    public void saveUserConfig() {
        userConfigHelper.save();
    }

    public boolean isLite() {
        return lite;
    }

    public void setLite(boolean lite) {
        this.lite = lite;
    }

    public MementoServerProfile getMementoServerProfile() {
        return serverProfile;
    }

    /**
     * No-op when no tracking id was configured; postAsync queues the hit without waiting for it.
     */
    public void gaEventHit(String category, String action, String label) {
        if (googleAnalytics != null) {
            googleAnalytics.postAsync(new GABuilder().event(category, action, label));
        }
    }

    private void gaPageHit(String title) {
        if (googleAnalytics != null) {
            googleAnalytics.postAsync(new GABuilder().page(title));
        }
    }

    /**
     * The category is concatenated as given, without URL encoding.
     */
    public static void openHelp(String category) {
        URIUtils.openURI(HELP_URL + category);
    }

    /**
     * Replaces the whole set: it is cleared first, then filled with each descriptor's model UUID,
     * so an empty list leaves no library active.
     */
    public static void updateActiveLibraries(List<LibraryDescriptor3> libraries) {
        activeLibraries.clear();
        libraries.forEach(l -> activeLibraries.add(l.mModel.mUUID));
    }

    public static void removeActiveLibrary(String libUUID) {
        activeLibraries.remove(libUUID);
    }

    public static boolean isActiveLibrary(String libUUID) {
        return activeLibraries.contains(libUUID);
    }

    // Theme

    public void initTheme(Dialog<?> dialog) {
        initTheme(dialog.getDialogPane().getScene());
    }

    /**
     * Adds the theme style sheets and the chosen font to a scene.
     */
    public void initTheme(Scene scene) {
        // Reads the theme settings on every call, so each new scene picks up the current choice.
        MementoThemeSettings settings = userConfigHelper.getTheme();
        settings.getTheme().initScene(scene);
        if (settings.getFontFamily() != null) {
            Parent root = scene.getRoot();
            // A null inline style counts as empty; otherwise the font rule goes after the existing
            // style, e.g. a root styled "-fx-padding: 4;" with font family Serif ends up
            // "-fx-padding: 4;-fx-font-family: "Serif";".
            String style = root.getStyle() != null ? root.getStyle() : "";
            root.setStyle(style + "-fx-font-family: \"" + settings.getFontFamily() + "\";");
        }
    }

    /**
     * Stores the theme and applies it to every open window at once.
     */
    public void changeTheme(MementoTheme theme) {
        // Only the theme's style sheets are reapplied to open windows; the inline font style is
        // set only by initTheme, so a font family change does not reach open windows here.
        userConfigHelper.setTheme(theme);
        for (Window window : new ArrayList<>(Window.getWindows())) {
            Scene scene = window.getScene();
            if (scene != null) {
                // Only the theme adds scene style sheets, so clearing removes just the old theme.
                scene.getStylesheets().clear();
                userConfigHelper.getTheme().getTheme().initScene(scene);
            }
        }
    }

    // Entries

    public Stage createEditEntryStage(LocalLibrary library, Entry entry) {
        return new EditEntryStage(library, entry);
    }

    /**
     * An entry already open for editing is brought to the front instead of opening twice.
     */
    public void openEditEntry(LocalLibrary library, Entry entry) {
        for (EditEntryStage stage : listOpenEditEntryStages()) {
            // Compared by UUID with equals, so the stage's entry and the requested one may be
            // different objects for the same record.
            if (stage.getEntry().getUUID().equals(entry.getUUID())) {
                stage.toFront();
                return;
            }
        }
        createEditEntryStage(library, entry).show();
    }

    public void openViewEntry(LocalLibrary library, Entry entry) {
        new ViewEntryStage(library, entry).show();
    }

    public void openBulkEditEntriesStage(LocalLibrary library, List<Entry> entries, Collection<FieldTemplate> fields) {
        BulkEditEntriesStage stage = new BulkEditEntriesStage(library, entries, fields);
        // This stage is themed here, while the edit and view stages get no theme call from this
        // class.
        initTheme(stage.getScene());
        stage.show();
    }

    public List<Entry> openSelectEntry(String libUUID, ActionEvent event) {
        // The owner is the window of the node that fired the event, so the source must be a Node;
        // no selection filter is applied.
        return openSelectEntry(libUUID, ((Node) event.getSource()).getScene().getWindow(), null);
    }

    public List<Entry> openSelectEntry(String libUUID, Window owner, Predicate<Entry> selectionFilter) {
        return openSelectEntry(libUUID, owner, selectionFilter, true);
    }

    /**
     * Blocks until the picker closes. Returns null when it was cancelled.
     */
    public List<Entry> openSelectEntry(String libUUID, Window owner, Predicate<Entry> selectionFilter, boolean multiple) {
        // Looked up in the local database; the picker's icon and title come from this library.
        LocalLibrary library = Database.DB.libraries().get(libUUID);
        FXMLLoaderHelper<SelectEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/select_entry.fxml");
        SelectEntryController controller = loaderHelper.getController();
        controller.setSelectionFilter(selectionFilter);
        controller.setSelectionMode(multiple);
        controller.setLibrary(library);

        Stage stage = new Stage();
        stage.getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
        stage.setTitle(library.getTitle());
        stage.initOwner(owner);
        // WINDOW_MODAL blocks input only to the owner window, not to other windows.
        stage.initModality(Modality.WINDOW_MODAL);
        Scene scene = new Scene(loaderHelper.getLayout());
        initTheme(scene);
        stage.setScene(scene);
        // showAndWait blocks here while running a nested event loop, so this must be called on the
        // FX thread.
        stage.showAndWait();

        // The controller subscribed itself while loading; it gets no events once closed.
        eventBus.unsubscribe(controller);
        return controller.getSelectedEntries();
    }

    /**
     * Shows the layout in a window modal to the owner and returns when it is closed.
     */
    public void showModalSubStage(Window owner, Parent layout, String title, Point2D size, Point2D minSize) {
        // The size point gives the scene's initial width and height and minSize the stage's
        // minimum width and height, as x and y respectively.
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setMinWidth(minSize.getX());
        stage.setMinHeight(minSize.getY());
        Scene scene = new Scene(layout, size.getX(), size.getY());
        initTheme(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    // Libraries

    /**
     * Opens the structure editor for a new, empty library owned by the user. With a group, the
     * library is put into that group once it has been uploaded.
     */
    public void openNewLibrary(LibrariesGroupModel3 group) {
        // A freshly generated UUID and the current user name as owner give a library known only
        // locally, with an empty field list; no group gives a null target group id.
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), null);
        openEditLibrary(library, new ArrayList<>(), group != null ? group.getId() : null);
    }

    public void openEditLibrary(LocalLibrary library) {
        // Fields come from ModelUtils by the library's UUID, so the editor opens with the stored
        // structure.
        openEditLibrary(library, ModelUtils.getFields(library.getUuid()));
    }

    public void openEditLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        openEditLibrary(library, fields, null);
    }

    private void openEditLibrary(LocalLibrary library, Collection<FieldTemplate> fields, Long targetGroupId) {
        FXMLLoaderHelper<EditLibraryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_library.fxml");
        // setTargetGroupId returns the controller, so both settings are applied before the window
        // shows.
        loaderHelper.getController().setTargetGroupId(targetGroupId).setLibrary(library, fields);

        Stage stage = new Stage();
        // A null or empty title, as with a new library, falls back to the localized "library.new"
        // string.
        stage.setTitle(library.getTitle() != null && !library.getTitle().isEmpty() ?
                library.getTitle() : CommonStrings.getString("library.new"));
        stage.getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
        // Owned by the main stage but not modal, so show returns at once and several editors may
        // be open together.
        stage.initOwner(mainStage);
        Scene scene = new Scene(loaderHelper.getLayout());
        initTheme(scene);
        stage.setScene(scene);
        stage.show();
    }
}
