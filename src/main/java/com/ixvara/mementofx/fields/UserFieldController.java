/*
 * Handles a field whose values are users, each stored as a content URI whose path is the username.
 * Values come in from the select-user dialog (opened from a card button or a table cell), from a
 * comma-separated string, or from the template's default. Each stored URI is turned into a
 * UserObject that pairs the username with a profile from Database.DB. The same URI form is read
 * back for display, filtering by user, the calculated text value and the JavaScript value. The
 * template options add an optional current-user default to the base URI options, which include a
 * maximum object count.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.SelectUserController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.UserFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.UserFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.MaximumObjectsFieldProperty;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.UserFieldFilter;
import com.ixvara.mementofx.ui.UserProfileCellView;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.ui.table.UserTableCell;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class UserFieldController extends ObjectFieldControllerBase<UserFieldController.UserObject> implements IImportedField {

    private static final Logger log = Logger.getLogger(MapFieldController.class.getName());

    /**
     * Returns null for a null URI, for a URI with another authority, or for one with an empty
     * path. The path check keeps getUsernameByURI from calling substring(1) on an empty string.
     */
    @Override
    protected UserObject getURIObject(URI uri) {
        if (uri != null && isUserUri(uri)) {
            if (uri.getPath().length() > 0) {
                return UserObject.fromUri(uri);
            }
        }
        return null;
    }

    /**
     * Only the authority is compared, not the scheme. The literal must match UserObject.AUTHORITY
     * for URIs built by createURI to be recognized.
     */
    private boolean isUserUri(URI uri) {
        return StringUtils.equals(uri.getAuthority(), "com.ixvara.droidbase.user");
    }

    @Override
    protected Node createObjectViewNode(EntryField field, UserObject obj, Pane parent) {
        return new UserProfileCellView(obj.userProfile, false, false).getListCell();
    }

    @Override
    protected URI getObjectURI(UserObject obj) {
        return obj.toURI();
    }

    /**
     * The cell's select action finds the row's entry through the cell index and collects the
     * usernames already stored in this field. It passes them as the exclusion set, so the dialog
     * does not offer them again, and wraps the chosen profiles as UserObjects.
     */
    @Override
    protected ObjectsTableCell<com.ixvara.mementofx.db.models.Entry, UserObject> createTableCell(FieldTemplate field) {
        return new UserTableCell<>((item, value, uri) -> {}, cell ->
                openSelectUserDialog(field.getLibUUID(), cell, getObjects(cell.getTableView().getItems().get(cell.getIndex())
                        .getField(field.getUuid()))
                        .stream()
                        .map(UserObject::getUsername)
                        .collect(Collectors.toSet()))
                        .stream().map(UserObject::new)
                        .collect(Collectors.toList()));
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);
        selectButton.setMinWidth(110.0);
        selectButton.setOnAction(event -> openSelectUserDialog(field, parent));
        return selectButton;
    }

    /**
     * Users already shown in the card's child container are left out of the dialog. Each chosen
     * user is appended with the current child count as its index, so with two users shown and one
     * picked, the new node gets index 2.
     */
    private void openSelectUserDialog(EntryField field, Pane parent) {
        List<UserProfileModel3> selectedUsers = openSelectUserDialog(field.getLibUUID(), parent, getCurrentEditUsernames(parent));
        Pane childPane = findChildContainer(parent);
        selectedUsers.forEach(u -> childPane.getChildren().add(createCardEditNode(field, new UserObject(u).toURI(), childPane, childPane.getChildren().size())));
    }

    /**
     * Loads the dialog from FXML, hands its controller the library and the usernames to hide, then
     * shows it as a modal sub-stage of the parent's window. The selection is read from the
     * controller after that call returns. A null selection becomes an empty list, so callers can
     * iterate without checking.
     */
    public List<UserProfileModel3> openSelectUserDialog(String libUUID, Node parent, Set<String> excludeUsers) {
        FXMLLoaderHelper<SelectUserController> loaderHelper = new FXMLLoaderHelper<>("/views/select_user_list.fxml");
        loaderHelper.getController().init(libUUID, excludeUsers);
        MementoApp.app.showModalSubStage(parent.getScene().getWindow(), loaderHelper.getLayout(),
                CommonStrings.getString("users_manager.users"),
                new Point2D(350.0, 400.0), new Point2D(300.0, 300.0));
        List<UserProfileModel3> users =  loaderHelper.getController().getSelectedUsers();
        return ListUtils.emptyIfNull(users);
    }

    /**
     * Usernames come from the URIs now in the edit container; any duplicates collapse because a
     * set is used.
     */
    @NotNull
    private Set<String> getCurrentEditUsernames(Pane parent) {
        Set set = getCurrentEditUriStream(findChildContainer(parent))
                .map(UserFieldController::getUsernameByURI)
                .collect(Collectors.toSet());

        return set;
    }

    // The username is the URI path without the leading slash
    @NotNull
    private static String getUsernameByURI(URI u) {
        String s = u.getPath().substring(1);

        return s;
    }

    @Override
    public String getCode() {
        return "ft_user";
    }

    @Override
    public String getTitle() {
        return "field.type.user";
    }

    @Override
    public FieldControllerBase.FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldControllerBase.FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new UserFieldParser();
    }

    @Override
    public IFieldFilter getFilter() {
        return new UserFieldFilter();
    }

    /**
     * Builds one JSUsers per stored user and attaches each to the script scope for its prototype
     * and parent. It then links them with setNext into a chain and returns the first, or null when
     * the field is empty. With three users the loop links 0 to 1 and 1 to 2, and the last has no
     * next.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<JSUsers> jsUsers = getObjects(field).stream().map(uo -> {
            JSUsers user = new JSUsers();
            user.init(uo.userProfile);
            ScriptRuntime.setObjectProtoAndParent(user, scope);
            return user;
        }).collect(Collectors.toList());

        for (int i = 0; i < jsUsers.size() - 1; i++) {
            jsUsers.get(i).setNext(jsUsers.get(i + 1));
        }

        return (jsUsers.size() > 0) ? jsUsers.get(0) : null;
    }

    @Override
    public IFieldExporter getExporter() {
        return new UserFieldExporter();
    }

    /**
     * Joins usernames with comma and space, giving alice, bob for example. Null usernames are
     * skipped, and an empty field gives an empty string.
     */
    @Override
    public String getCalcValue(EntryField field) {
        return getObjects(field).stream().map(UserObject::getUsername).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }


    /**
     * Replaces the shown users with those named in a comma-separated string; a value of any other
     * type leaves the container empty. For "alice, bob", each part is trimmed and made into a user
     * URI, and its node gets the running child count as its index.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ObservableList<Node> childContainerNodes = getChildContainerNodes(node);
        childContainerNodes.clear();
        if (value instanceof String) {
            Stream.of(value.toString().split(",")).filter(StringUtils::isNotEmpty)
                    .map(u -> URI.create(UserObject.createURI(u.trim())))
                    .forEach(uri -> childContainerNodes.add(createCardEditNode(field, uri, findChildContainer(node), childContainerNodes.size())));
        }
    }

    /**
     * Compares usernames exactly with String.equals and ignores stored URIs of other authorities.
     */
    public boolean isContainsUser(EntryField field, String username) {
        return getListURI(field).stream().filter(this::isUserUri)
                .map(UserFieldController::getUsernameByURI)
                .anyMatch(username::equals);
    }

    /**
     * The default-value choice offers the empty string, shown as none, and the current-user
     * marker. Loading maps a stored null to the empty string, and saving maps the empty string
     * back to null, so "no default" is stored as null. Both savers re-read the options from the
     * template before changing them, rather than reusing the options read at the start.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        URIBaseFieldJsonOptionsBase options = getURIBaseFieldJsonOptions(template);
        return new FieldPropertiesBuilder()
                .add(new MaximumObjectsFieldProperty(Integer.valueOf(options.maxObjects),o -> saveJsonOptions(template, getURIBaseFieldJsonOptions(template).setMaxObjects(o))))
                .add(new SingleChoiceFieldPropertyItem<>("defaultValue", String.class,
                        StringUtils.trimToEmpty(getUserFieldJsonOptions(template).defaultValue),
                        t -> saveJsonOptions(template, getUserFieldJsonOptions(template).setDefaultValue(StringUtils.trimToNull(t))),
                        FXCollections.observableArrayList("", UserFieldJsonOptions.DEFAULT_CURRENT_USER),
                        TextUtils.creteStringConverter(s -> CommonStrings.getString(UserFieldJsonOptions.DEFAULT_CURRENT_USER.equals(s) ? "field.property.defaultValue.currentUser": "none"))))
                .addRequired(template).addUnique(template).addReadonly(template)
                .build();
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return UserFieldJsonOptions.class;
    }

    protected UserFieldJsonOptions getUserFieldJsonOptions(FieldTemplate template) {
        return (UserFieldJsonOptions) getJsonOptions(template);
    }

    /**
     * When the default is the current-user marker, new content starts with the URI of the user
     * name from MementoAPI.GET; otherwise the content is left unset.
     */
    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        if (getUserFieldJsonOptions(template).isDefaultCurrent()) {
            content.setStringContent(UserObject.createURI(MementoAPI.GET.getUserName()));
        }
        return content;
    }

    /**
     * The properties sheet writes defaultValue as either null or the current-user marker.
     * isDefaultCurrent treats null as false, because equals is called on the marker.
     */
    public static class UserFieldJsonOptions extends URIBaseFieldJsonOptionsBase {
        public static String DEFAULT_CURRENT_USER = "%current%";
        public String defaultValue;

        public boolean isDefaultCurrent() {
            return DEFAULT_CURRENT_USER.equals(defaultValue);
        }

        public UserFieldJsonOptions setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }
    }

    public static class UserObject implements ITitledObject {
        private static final String AUTHORITY =  "com.ixvara.droidbase.user";
        private UserProfileModel3 userProfile;

        public UserObject(String username) {
            this.userProfile = Database.DB.getUserProfile(username);
        }

        public UserObject(UserProfileModel3 userProfile) {
            this.userProfile = userProfile;
        }

        public URI toURI() {
            return URI.create(createURI(userProfile.getUsername()));
        }

        public static UserObject fromUri(URI uri) {
            return new UserObject(getUsernameByURI(uri));
        }

        public static String createURI(String username) {
            return "content://" + AUTHORITY + "/" + username;
        }

        @Override
        public String getTitle() {
            return userProfile.getDisplayName();
        }

        public String getUsername() {
            return userProfile.getUsername();
        }

        public UserProfileModel3 getUserProfile() {
            return userProfile;
        }
    }
}
