/*
 * Holds one HTTP client and the current session, and turns each server operation into a command:
 * either a typed command from the client library, or a JsonCommand that POSTs a JSON body to a
 * named endpoint. Every command goes through execute, which sends it with the current session,
 * posts a logout event on a 401 for that session, and throws unless the answer is 200 with no
 * error. init must run first; auth sets the session and user flags, and logout clears them. File
 * uploads use the client directly.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.GenericUrl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.memento.client.commands.MementoAuthorizeCommand;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client.results.AuthorizeResult;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.MementoGetStorageCommand3;
import com.ixvara.memento.client3.MementoLibraryCommandBase3;
import com.ixvara.memento.client3.MementoListAccessTokensCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.events.LogoutEvent;
import com.ixvara.mementofx.google.GoogleSignInHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud server client and the session of the signed-in user. Every call is a blocking HTTP
 * request, so it must run off the FX thread. A call throws MementoRequestException when the
 * server answers with a code other than 200 or with an error code in the body.
 */
public enum MementoAPI {

    /**
     * The single instance; its session fields are shared by every caller and thread.
     */
    GET;

    /**
     * The server refused a request: the HTTP code, and the error code from the body when there is
     * one (used in string keys such as "sync_error." + code).
     */
    public static class MementoRequestException extends Exception {
        private final int responseCode;
        private final String errorMessage;

        public MementoRequestException(int responseCode, String errorMessage) {
            // The message is "Error " plus the HTTP code and, when present, the error code; 500
            // with x gives "Error 500 x".
            super("Error " + responseCode + (errorMessage != null ? " " + errorMessage : ""));
            this.responseCode = responseCode;
            this.errorMessage = errorMessage;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * The client's model version is older than the server's; the model must be pulled first.
         */
        public boolean isModelNotEqual() {
            return "model_not_equal".equals(errorMessage);
        }

        public static boolean thisError(Throwable e, String code) {
            // Returns false for any other throwable, and for a null error code, because
            // code.equals(null) is false; code itself must not be null.
            return e instanceof MementoRequestException && code.equals(((MementoRequestException) e).errorMessage);
        }
    }

    /**
     * A result that carries one model under a key of the body.
     */
    public static class ModelResult<T> extends MementoResultBase3 {
        /**
         * key names the body property that holds the model; type is the Java type Gson builds,
         * which can be a generic type from a TypeToken.
         */
        private final String key;
        private final Type type;
        private T model;

        public ModelResult(String key, Type type) {
            this.key = key;
            this.type = type;
        }

        @Override
        public void setBody(JSONObject body) throws JSONException {
            // The base class reads the common result fields first; when it reports an error, the
            // model stays null.
            super.setBody(body);
            if (isHaveError()) {
                return;
            }
            // The value is serialized back to JSON text and parsed by Gson into type.
            // JSONObject.get throws JSONException when the key is absent.
            model = new Gson().fromJson(body.get(key).toString(), type);
        }

        public T getModel() {
            return model;
        }
    }

    public static class SetRightResult extends ModelResult<LibraryRightModel3> {
        public SetRightResult() {
            // The right as the server stored it is read from the body's right property.
            super("right", LibraryRightModel3.class);
        }

        public LibraryRightModel3 getRight() {
            return getModel();
        }
    }

    public static class UserGroupResult extends ModelResult<UserGroupModel3> {
        public UserGroupResult() {
            super("group", UserGroupModel3.class);
        }

        public UserGroupModel3 getGroup() {
            return getModel();
        }
    }

    public static class LibrariesGroupResult extends ModelResult<LibrariesGroupModel3> {
        public LibrariesGroupResult() {
            // Both group results read the group property, each into its own model type.
            super("group", LibrariesGroupModel3.class);
        }

        public LibrariesGroupModel3 getGroup() {
            return getModel();
        }
    }

    /**
     * POST to a command name with a JSON object body.
     */
    private static class JsonCommand<R extends MementoResultBase> extends MementoCommandWithAuthorizeBase<R> {
        private final String name;
        private final JSONObject body;
        /**
         * Creates the result object that the base class fills, so each call chooses how its answer
         * is parsed.
         */
        private final Supplier<R> resultFactory;

        JsonCommand(String sessionId, String name, JSONObject body, Supplier<R> resultFactory) {
            // The session is fixed when the command is built, not when it is sent.
            super(sessionId);
            this.name = name;
            this.body = body;
            this.resultFactory = resultFactory;
        }

        @Override
        public String getCommandName() {
            return name;
        }

        @Override
        public Map<String, String> getCommandParams() {
            // No command parameters are given; all data travels in the JSON body.
            return new HashMap<>();
        }

        @Override
        protected String getRequestBody() {
            return body.toString();
        }

        @Override
        protected R createResultInstance() {
            return resultFactory.get();
        }
    }

    /**
     * Built once by init and shared by all requests, including file uploads.
     */
    private OkHttpClient client;
    private String serverUrl;

    /**
     * Session state, set together by auth and cleared together by logout; isHaveSession checks
     * sessionId alone.
     */
    private String sessionId;
    private String userName;
    private boolean corporate;
    private boolean corporateMember;
    private boolean catalogModerator;
    private boolean googleSignIn;

    /**
     * serverUrl is e.g. "https://host". Proxy settings come from the JVM system properties, and
     * proxy credentials from the default java.net.Authenticator.
     */
    public void init(String serverUrl) {
        // One trailing slash is removed, so appended paths such as /blob do not produce a double
        // slash.
        this.serverUrl = StringUtils.removeEnd(serverUrl, "/");
        // Must run before any request, since client stays null until then.
        client = new OkHttpClient.Builder()
                .proxyAuthenticator(Authenticator.JAVA_NET_AUTHENTICATOR)
                .build();
    }

    public String getMementoServerUrl() {
        return serverUrl;
    }

    /**
     * Files are downloaded from here with "?blob=KEY" or "?uid=UID&lib=...".
     */
    public String getMementoCloudBlobURL() {
        return serverUrl + "/blob";
    }

    private <R extends MementoResultBase> R execute(MementoCommandWithAuthorizeBase<R> command) throws IOException, MementoRequestException {
        // The session is captured before sending, so a 401 is checked against the session the
        // request actually carried.
        String sentSession = sessionId;
        R result = command.execute(client, serverUrl);
        // An unknown or expired session: the main window goes back to the login screen, unless a
        // new session began while the request was under way.
        if (result.getResponseCode() == 401 && sentSession != null && sentSession.equals(sessionId)) {
            // The event is posted on the FX thread because this method runs on a background
            // thread.
            Platform.runLater(() -> MementoApp.postEvent(new LogoutEvent()));
        }
        // A 200 with an error code in the body also throws, so callers only ever receive
        // successful results. A 401 both posts the logout and throws.
        if (result.getResponseCode() != 200 || result.getErrorMessage() != null) {
            throw new MementoRequestException(result.getResponseCode(), result.getErrorMessage());
        }
        return result;
    }

    private <R extends MementoResultBase> R call(String name, JSONObject body, Supplier<R> resultFactory) throws IOException, MementoRequestException {
        // Every JSON call goes through execute, so it gets the same 401 and error handling as the
        // typed commands.
        return execute(new JsonCommand<>(sessionId, name, body, resultFactory));
    }

    private MementoResultBase call(String name, JSONObject body) throws IOException, MementoRequestException {
        // For calls whose answer carries nothing beyond success or an error.
        return call(name, body, MementoResultBase3::new);
    }

    // ---- account ----

    /**
     * Signs in and keeps the session. A password equal to GOOGLE_SIGN_IN_MARK signs in again with
     * the saved Google refresh token; MARK + id token signs in with that token.
     */
    public AuthorizeResult auth(String login, String pass) throws IOException, MementoRequestException {
        // Both Google forms start with the mark, so either one counts as a Google sign-in.
        boolean google = pass.startsWith(MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK);
        if (MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK.equals(pass)) {
            // The bare mark is expanded with a fresh id token obtained from the stored refresh
            // token.
            pass = MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK + refreshGoogleIdToken();
        }
        AuthorizeResult result = execute(new MementoAuthorizeCommand(login, pass));
        // The fields are updated only after execute returns; a refused sign-in throws first and
        // leaves the previous session untouched.
        sessionId = result.getSessionId();
        // Falls back to the login text when the server sends no user name.
        userName = result.getUsername() != null ? result.getUsername() : login;
        corporate = result.isCorporate();
        corporateMember = result.isCorporateMember();
        catalogModerator = result.isCatalogModerator();
        googleSignIn = google;
        return result;
    }

    private String refreshGoogleIdToken() throws IOException {
        // The refresh token is read from the stored main options under
        // google_sign_in_refresh_token.
        String refreshToken = Database.DB.mainOptionsString().get("google_sign_in_refresh_token");
        try {
            GoogleAuthorizationCodeFlow flow = GoogleSignInHelper.createAuthFlow();
            // A refresh-token request built from the sign-in flow's transport, JSON factory, token
            // endpoint and client authentication.
            TokenResponse response = new RefreshTokenRequest(flow.getTransport(), flow.getJsonFactory(),
                    new GenericUrl(flow.getTokenServerEncodedUrl()), refreshToken)
                    .setClientAuthentication(flow.getClientAuthentication())
                    .execute();
            return (String) response.get("id_token");
        } catch (IOException e) {
            // IOExceptions pass through unchanged and anything else is wrapped, so callers of auth
            // deal only with IOException and MementoRequestException.
            throw e;
        } catch (Exception e) {
            throw new IOException("Can't refresh the Google sign-in", e);
        }
    }

    /**
     * Forgets the session locally; no request is sent.
     */
    public void logout() {
        // Every session field is cleared together, so the flags never outlive the session.
        sessionId = null;
        userName = null;
        corporate = false;
        corporateMember = false;
        catalogModerator = false;
        googleSignIn = false;
    }

    public boolean isHaveSession() {
        return sessionId != null;
    }

    public boolean isGoogleSignIn() {
        // True when the last successful auth used either Google form.
        return googleSignIn;
    }

    public boolean isCorporate() {
        return corporate;
    }

    public boolean isCorporateMemember() {
        return corporateMember;
    }

    public boolean isCatalogModerator() {
        return catalogModerator;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Creates an account. With slave set, the signed-in user creates a team user.
     */
    public MementoResultBase register(String username, String pass, String email, boolean slave, String fullName) throws IOException, MementoRequestException {
        // Each put adds one field of the JSON body; the first argument of call selects the server
        // endpoint.
        return call("register", new JSONObject()
                .put("login", username)
                .put("pass", pass)
                .put("email", email)
                .put("slave", slave)
                .put("name", fullName));
    }

    public MementoResultBase changePassword(String currentPass, String newPass) throws IOException, MementoRequestException {
        return call("change_password", new JSONObject()
                .put("pass", currentPass)
                .put("new_pass", newPass));
    }

    /**
     * avatar is a Base64 PNG, or null to keep the current one.
     */
    public UserProfileModel3 setUserPersonalInfo(String username, String fullName, String avatar) throws IOException, MementoRequestException {
        // org.json drops a key whose value is null, so a null avatar is left out of the body. The
        // profile comes back under the profile key.
        ModelResult<UserProfileModel3> result = call("set_user_info", new JSONObject()
                .put("login", username)
                .put("name", fullName)
                .put("avatar", avatar), () -> new ModelResult<>("profile", UserProfileModel3.class));
        return result.getModel();
    }

    /**
     * Asks the server to mail a password reset link; 404 means no account has this email.
     */
    public MementoResultBase resetPassword(String email) throws IOException, MementoRequestException {
        return call("reset_password", new JSONObject().put("email", email));
    }

    public MementoGetStorageCommand3.GetStorageResult getStorage() throws IOException, MementoRequestException {
        // A typed library command; it still goes through execute and gets the same error handling.
        return execute(new MementoGetStorageCommand3(sessionId));
    }

    // ---- libraries ----

    public MementoGetMyLibrariesCommand3.GetMyLibrariesResult getCloudLibraries() throws IOException, MementoRequestException {
        return execute(new MementoGetMyLibrariesCommand3(sessionId));
    }

    public MementoGetLibraryRightCommand3.GetLibraryRightResult getRights(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryRightCommand3(sessionId, libUUID));
    }

    /**
     * Adds, changes or (with all rights zero) removes one right; the server returns the right as
     * stored.
     */
    public SetRightResult setRight(String libUUID, LibraryRightModel3 right) throws IOException, MementoRequestException {
        // The right is turned into JSON text by Gson and back into a JSONObject, so it nests as an
        // object rather than a string.
        return call("set_right3", new JSONObject()
                .put("lib", libUUID)
                .put("right", new JSONObject(new Gson().toJson(right))), SetRightResult::new);
    }

    public MementoGetLibraryTeamCommand3.GetLibraryTeamResult listLibraryUsers(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryTeamCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, 0, 0)));
    }

    public MementoResultBase3 deleteLibrary(String libUUID) throws IOException, MementoRequestException {
        // Unlike the other simple calls, this one parses its answer into MementoResultBase3 and
        // returns that type.
        return call("delete_library3", new JSONObject().put("lib", libUUID), MementoResultBase3::new);
    }

    public MementoUploadLibraryCommand3.UploadLibraryResult uploadLibrary(MementoUploadLibraryCommand3.UploadLibrary library) throws IOException, MementoRequestException {
        return execute(new MementoUploadLibraryCommand3(sessionId, library));
    }

    /**
     * A null group id creates a group, otherwise renames it.
     */
    public LibrariesGroupResult editLibrariesGroup(Long id, String title) throws IOException, MementoRequestException {
        // id is passed as a Long object, so put(String, Object) is chosen without unboxing. A null
        // id therefore drops the key instead of failing.
        return call("edit_libraries_group", new JSONObject()
                .put("id", id)
                .put("title", title), LibrariesGroupResult::new);
    }

    public MementoResultBase deleteLibrariesGroup(long id) throws IOException, MementoRequestException {
        return call("delete_libraries_group", new JSONObject().put("id", id));
    }

    /**
     * A null group id moves the library out of any group.
     */
    public MementoResultBase setLibraryGroup(String libUUID, Long groupId) throws IOException, MementoRequestException {
        // As with the group id above, a null groupId leaves the group key out of the body.
        return call("set_library_group", new JSONObject()
                .put("lib", libUUID)
                .put("group", groupId));
    }

    // ---- sync ----

    public MementoPullModelCommand3.PullModelResult pullModel(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        // The library UUID and both versions are packed into one MementoLibraryAttrBase.
        return execute(new MementoPullModelCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, modelVersion, dataVersion)));
    }

    public MementoPullEntriesCommand3.PullEntriesResult pullEntries(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        return execute(new MementoPullEntriesCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, modelVersion, dataVersion)));
    }

    public MementoPushCommand3.PushResult pushEntries(String libUUID, long modelVersion, long dataVersion, List<EntryModel3> entries) throws IOException, MementoRequestException {
        // Entries and the model go through the same push command; only the PushAttr constructor
        // differs.
        return execute(new MementoPushCommand3(sessionId, new MementoPushCommand3.PushAttr(libUUID, modelVersion, dataVersion, entries)));
    }

    public MementoPushCommand3.PushResult pushModel(String libUUID, long modelVersion, long dataVersion, MementoPushCommand3.PushAttr.LibraryModelContainer model) throws IOException, MementoRequestException {
        return execute(new MementoPushCommand3(sessionId, new MementoPushCommand3.PushAttr(libUUID, modelVersion, dataVersion, model)));
    }

    /**
     * POST of the file bytes to {server}/upload_file?lib=UUID&uid=UID. 507 means the storage is
     * full.
     */
    public void uploadFile(String libUUID, long uid, File file) throws IOException, MementoRequestException {
        // okhttp's HttpUrl builder encodes the query values.
        HttpUrl url = HttpUrl.get(serverUrl + "/upload_file").newBuilder()
                .addQueryParameter("lib", libUUID)
                .addQueryParameter("uid", String.valueOf(uid))
                .build();
        Request request = new Request.Builder().url(url)
                .header("session", sessionId)
                .post(RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        // This call does not go through execute, so a 401 here posts no logout. Try-with-resources
        // closes the response, and its body is never read.
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 200) {
                throw new MementoRequestException(response.code(), null);
            }
        }
    }

    // ---- comments and history ----

    /**
     * Comments edited after the given time (epoch milliseconds).
     */
    public List<EntryCommentModel3> listComments(String libUUID, long sinceTime) throws IOException, MementoRequestException {
        ModelResult<List<EntryCommentModel3>> result = call("list_comments3", new JSONObject()
                .put("lib", libUUID)
                .put("since", sinceTime), () -> new ModelResult<>("comments", new TypeToken<List<EntryCommentModel3>>() {}.getType()));
        return result.getModel();
    }

    /**
     * entryUUID is "root" for a comment on the library. Returns the new comment id.
     */
    public long addComment(String libUUID, String entryUUID, String message) throws IOException, MementoRequestException {
        ModelResult<Long> result = call("add_comment3", new JSONObject()
                .put("lib", libUUID)
                .put("entry", entryUUID)
                .put("message", message), () -> new ModelResult<>("id", Long.class));
        // The id is parsed as a Long and unboxed on return.
        return result.getModel();
    }

    public MementoResultBase editComment(String libUUID, long id, String message) throws IOException, MementoRequestException {
        return call("edit_comment3", new JSONObject()
                .put("lib", libUUID)
                .put("id", id)
                .put("message", message));
    }

    /**
     * History records newer than the given time (epoch milliseconds).
     */
    public List<EntryHistoryModel3> listHistory(String libUUID, long sinceTime) throws IOException, MementoRequestException {
        ModelResult<List<EntryHistoryModel3>> result = call("list_history3", new JSONObject()
                .put("lib", libUUID)
                .put("since", sinceTime), () -> new ModelResult<>("history", new TypeToken<List<EntryHistoryModel3>>() {}.getType()));
        return result.getModel();
    }

    // ---- access tokens ----

    public List<AccessToken3> listAccessTokens() throws IOException, MementoRequestException {
        // The token list is taken straight from the typed result.
        return execute(new MementoListAccessTokensCommand3(sessionId)).getTokens();
    }

    /**
     * Saves a token; a token without an id is created. Returns the token as stored.
     */
    public AccessToken3 editAccessToken(AccessToken3 token) throws IOException, MementoRequestException {
        ModelResult<AccessToken3> result = call("edit_access_token", new JSONObject()
                .put("token", new JSONObject(new Gson().toJson(token))), () -> new ModelResult<>("token", AccessToken3.class));
        return result.getModel();
    }

    public MementoResultBase deleteAccessToken(String id) throws IOException, MementoRequestException {
        return call("delete_access_token", new JSONObject().put("id", id));
    }

    // ---- team ----

    public MementoGetSlaveUsersCommand.SlaveUsersResult getSlaveUsers() throws IOException, MementoRequestException {
        return execute(new MementoGetSlaveUsersCommand(sessionId));
    }

    /**
     * deleted true blocks the team user, false reactivates it.
     */
    public MementoResultBase setSlaveUserStatus(String login, boolean deleted) throws IOException, MementoRequestException {
        return call("set_slave_user_status", new JSONObject()
                .put("login", login)
                .put("deleted", deleted));
    }

    public MementoResultBase setUserGroups(String login, Collection<Long> groups) throws IOException, MementoRequestException {
        return call("set_user_groups", new JSONObject()
                .put("login", login)
                .put("groups", new JSONArray(groups)));
    }

    public UserGroupResult addUserGroup(String title) throws IOException, MementoRequestException {
        return call("add_user_group", new JSONObject().put("title", title), UserGroupResult::new);
    }

    public MementoResultBase deleteUserGroup(long id) throws IOException, MementoRequestException {
        return call("delete_user_group", new JSONObject().put("id", id));
    }

    // ---- template catalog ----

    /**
     * category is "my", "features", "popular", "latest" or a category number "0".."14".
     */
    public ListTemplatesResult listCatalogTemplates(String category) throws IOException, MementoRequestException {
        // Catalog listings and searches are both parsed into the library's ListTemplatesResult.
        return call("list_templates", new JSONObject().put("cat", category), ListTemplatesResult::new);
    }

    public ListTemplatesResult searchCatalogTemplates(String query) throws IOException, MementoRequestException {
        return call("search_templates", new JSONObject().put("q", query), ListTemplatesResult::new);
    }

    public GetTemplateResult getCatalogTemplate(long id) throws IOException, MementoRequestException {
        // The id selects a single template, parsed into GetTemplateResult.
        return call("get_template", new JSONObject().put("id", id), GetTemplateResult::new);
    }

    public MementoResultBase setTemplateFeature(long id, boolean featured) throws IOException, MementoRequestException {
        return call("set_template_feature", new JSONObject()
                .put("id", id)
                .put("featured", featured));
    }

    public MementoResultBase shareTemplate(ShareTemplateController.ShareTemplateItem item) throws IOException, MementoRequestException {
        // The whole item, serialized by Gson, becomes the request body with no wrapping key.
        return call("share_template", new JSONObject(new Gson().toJson(item)));
    }

    public MementoResultBase deleteCatalogTemplate(long id) throws IOException, MementoRequestException {
        // Called by DeleteLibraryTemplateService on its background thread.
        return call("delete_template", new JSONObject().put("id", id));
    }
}
