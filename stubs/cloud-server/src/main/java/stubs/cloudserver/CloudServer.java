// Part of the small stand-in cloud server (stubs/cloud-server), written from this program's client code; not the real server.
package stubs.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * A small working stand-in for the program's cloud server: accounts, libraries, sync, files,
 * comments, history, access tokens, team users and the template catalog, kept in a data folder.
 * Every command is handled under one lock and the state file is rewritten after each change.
 */
public class CloudServer {

    /** Clients reporting an older version in "User-Agent: Memento/x.y.z" get 505. */
    static final int[] MIN_CLIENT_VERSION = {0, 0, 1};
    static final String PUBLIC = "_all_memento_users_";
    static final String GOOGLE_SIGN_IN_MARK = "#google_sign_in#";
    static final String USER_URI_PREFIX = "content://com.ixvara.droidbase.user/";
    static final String PAID_PLAN = "TEAMX5";
    static final int PAID_TEAM_USERS = 5;
    static final long FREE_MAX = 100L * 1024 * 1024;
    static final long PAID_MAX = 10L * 1024 * 1024 * 1024;
    static final int FREE_LIBRARIES = 3;
    static final int MAX_PUSH_ENTRIES = 50;
    static final long RESET_TOKEN_LIFETIME = 24L * 60 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    /** Google id tokens are checked at this tokeninfo address; unset, Google sign-in is refused. */
    private final String googleTokenInfoUrl = System.getProperty("stub.cloud.google_tokeninfo");
    private final Path dataDir;
    private final Path stateFile;
    private State state;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Set<String> moderators = ConcurrentHashMap.newKeySet();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;

    /** A refused request: HTTP code and the error code sent as {"error": code}. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String error;

        Refusal(int code, String error) {
            super(code + " " + error);
            this.code = code;
            this.error = error;
        }
    }

    /** One command being handled: the signed-in account (null for auth etc.), body and host. */
    private static class Ctx {
        State.Account user;
        JsonObject req;
        String host;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private CloudServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        Files.createDirectories(dataDir);
        this.stateFile = dataDir.resolve("state.json");
        this.state = State.load(stateFile);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.cloud.port", "8787"));
        Path dir = Paths.get(args.length > 1 ? args[1] : System.getProperty("stub.cloud.data", "stub-server-data"));
        if (args.length > 2) {
            System.setProperty("stub.cloud.google_tokeninfo", args[2]);
        }
        CloudServer s = start(port, dir);
        System.out.println("Stand-in cloud server on http://127.0.0.1:" + s.getPort() + ", data in " + dir.toAbsolutePath());
    }

    /**
     * Starts listening on 127.0.0.1; port 0 takes any free port.
     */
    public static CloudServer start(int port, Path dataDir) throws IOException {
        CloudServer s = new CloudServer(dataDir);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Java only, for tests in the same JVM: no request reaches this, and it is not saved, so every
     * account answers unpaid (plan FREE, desktop version lite) unless a test sets it.
     */
    public void setPaid(String login, boolean isPaid) {
        if (isPaid) paid.add(login); else paid.remove(login);
    }

    /** Java only: lets the account feature and delete any catalog template. Not saved. */
    public void setCatalogModerator(String login, boolean moderator) {
        if (moderator) moderators.add(login); else moderators.remove(login);
    }

    /** Java only: a blocked account gets 530 at sign-in and its sessions end. Not saved. */
    public synchronized void setBlocked(String login, boolean isBlocked) throws IOException {
        if (isBlocked) {
            blocked.add(login);
            state.sessions.values().removeIf(login::equals);
            save();
        } else {
            blocked.remove(login);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/upload_file")) {
                uploadFile(ex);
            } else if (path.equals("/blob")) {
                blob(ex);
            } else if (path.equals("/get_lib_uuid")) {
                libUuid(ex);
            } else if (path.equals("/avatar")) {
                avatar(ex);
            } else if (path.startsWith("/pricing")) {
                pricing(ex);
            } else if (path.equals("/reset")) {
                resetPage(ex);
            } else if (path.startsWith("/lib/")) {
                libraryPage(ex, path.substring(5));
            } else {
                command(ex, path.substring(1));
            }
        } catch (Refusal r) {
            sendJson(ex, r.code, error(r.error), null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, error("server_error"), null);
            } catch (IOException | RuntimeException ignored) {
                // The response was already under way; closing the exchange ends it.
            }
        } finally {
            ex.close();
        }
    }

    private void command(HttpExchange ex, String name) throws IOException {
        if (isClientTooOld(ex.getRequestHeaders().getFirst("User-Agent"))) {
            throw new Refusal(505, "client_too_old");
        }
        Ctx c = new Ctx();
        c.host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + getPort());
        byte[] raw = ex.getRequestBody().readAllBytes();
        try {
            c.req = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad_request");
        }
        String session = ex.getRequestHeaders().getFirst("session");
        JsonObject reply;
        synchronized (this) {
            if (session != null && state.sessions.containsKey(session)) {
                c.user = state.accounts.get(state.sessions.get(session));
            }
            if (c.user == null && !name.equals("auth") && !name.equals("register") && !name.equals("reset_password")) {
                throw new Refusal(401, "session_expired");
            }
            try {
                reply = dispatch(name, c);
            } catch (RuntimeException | IOException e) {
                // A refused or failed command may have changed some of the state in memory: the
                // saved state is taken back.
                state = State.load(stateFile);
                throw e;
            }
        }
        sendJson(ex, 200, reply, c.headers);
    }

    private JsonObject dispatch(String name, Ctx c) throws IOException {
        switch (name) {
            case "auth": return auth(c);
            case "register": return register(c);
            case "change_password": return changePassword(c);
            case "set_user_info": return setUserInfo(c);
            case "reset_password": return resetPassword(c);
            case "get_storage3": return obj("storage", storage(c.user));
            case "get_plans3": return plans(c);
            case "get_libs3": return libraries(c);
            case "get_rights3": return rights(c);
            case "set_right3": return setRight(c);
            case "get_team": return team(c);
            case "upload_library3": return uploadLibrary(c);
            case "delete_library3": return deleteLibrary(c);
            case "edit_libraries_group": return editLibrariesGroup(c);
            case "delete_libraries_group": return deleteLibrariesGroup(c);
            case "set_library_group": return setLibraryGroup(c);
            case "pull_model3": return pullModel(c);
            case "pull_entries3": return pullEntries(c);
            case "push3": return push(c);
            case "list_comments3": return listComments(c);
            case "add_comment3": return addComment(c);
            case "edit_comment3": return editComment(c);
            case "list_history3": return listHistory(c);
            case "list_access_tokens": return obj("tokens", State.GSON.toJsonTree(c.user.tokens));
            case "edit_access_token": return editAccessToken(c);
            case "delete_access_token": return deleteAccessToken(c);
            case "get_slave_users": return slaveUsers(c);
            case "set_slave_user_status": return setSlaveUserStatus(c);
            case "set_user_groups": return setUserGroups(c);
            case "add_user_group": return addUserGroup(c);
            case "delete_user_group": return deleteUserGroup(c);
            case "list_templates": return listTemplates(c);
            case "search_templates": return searchTemplates(c);
            case "get_template": return getTemplate(c);
            case "set_template_feature": return setTemplateFeature(c);
            case "share_template": return shareTemplate(c);
            case "delete_template": return deleteTemplate(c);
            default: throw new Refusal(404, "unknown_command");
        }
    }

    // ---- account ----

    private JsonObject auth(Ctx c) throws IOException {
        String login = str(c.req, "login");
        String pass = Objects.requireNonNullElse(str(c.req, "pass"), "");
        // A Google id token names the account by its e-mail; none with it yet gives 503 ("sign up").
        boolean google = pass.startsWith(GOOGLE_SIGN_IN_MARK);
        State.Account a = google ? findByEmail(googleEmail(pass)) : findAccount(login);
        if (a == null || !google && !hash(a.salt, pass).equals(a.passHash)) {
            throw new Refusal(503, "bad_credentials");
        }
        if (a.deleted || blocked.contains(a.login)) {
            throw new Refusal(530, "user_blocked");
        }
        String session = randomHex(16);
        state.sessions.put(session, a.login);
        save();
        c.headers.put("session", session);
        c.headers.put("username", a.login);
        c.headers.put("corporate", String.valueOf(paidPlan(a)));
        c.headers.put("corporate_member", String.valueOf(a.master != null && paidPlan(a)));
        c.headers.put("catalog_moderator", String.valueOf(moderators.contains(a.login)));
        return new JsonObject();
    }

    private JsonObject register(Ctx c) throws IOException {
        String login = Objects.requireNonNullElse(str(c.req, "login"), "");
        String pass = Objects.requireNonNullElse(str(c.req, "pass"), "");
        String email = Objects.requireNonNullElse(str(c.req, "email"), "").trim();
        boolean slave = bool(c.req, "slave");
        if (pass.startsWith(GOOGLE_SIGN_IN_MARK)) {
            // Signs up the id token's e-mail; the account gets no password that could be typed.
            if (!googleEmail(pass).equalsIgnoreCase(email)) {
                throw new Refusal(400, "bad_email");
            }
            pass = randomHex(16);
        }
        if (login.isEmpty() || !login.chars().allMatch(Character::isLetterOrDigit)) {
            throw new Refusal(400, "bad_login");
        }
        if (pass.isEmpty()) {
            throw new Refusal(400, "bad_password");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Refusal(400, "bad_email");
        }
        if (state.accounts.keySet().stream().anyMatch(login::equalsIgnoreCase)) {
            throw new Refusal(400, "login_exists");
        }
        if (findByEmail(email) != null) {
            throw new Refusal(400, "email_exists");
        }
        if (slave) {
            if (c.user == null) {
                throw new Refusal(401, "session_expired");
            }
            requireTeamMaster(c.user);
            if (activeTeamUsers(c.user) >= PAID_TEAM_USERS) {
                throw new Refusal(400, "no_licenses");
            }
        }
        State.Account a = new State.Account();
        a.login = login;
        a.email = email;
        a.name = str(c.req, "name");
        a.salt = randomHex(16);
        a.passHash = hash(a.salt, pass);
        a.master = slave ? c.user.login : null;
        state.accounts.put(login, a);
        save();
        return new JsonObject();
    }

    private JsonObject changePassword(Ctx c) throws IOException {
        String newPass = Objects.requireNonNullElse(str(c.req, "new_pass"), "");
        if (!hash(c.user.salt, Objects.requireNonNullElse(str(c.req, "pass"), "")).equals(c.user.passHash)) {
            throw new Refusal(503, "wrong_password");
        }
        if (newPass.isEmpty()) {
            throw new Refusal(400, "bad_password");
        }
        c.user.salt = randomHex(16);
        c.user.passHash = hash(c.user.salt, newPass);
        save();
        return new JsonObject();
    }

    private JsonObject setUserInfo(Ctx c) throws IOException {
        if (!c.user.login.equals(str(c.req, "login"))) {
            throw new Refusal(403, "access_denied");
        }
        String avatar = str(c.req, "avatar");
        if (avatar != null) {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(avatar);
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, "bad_avatar");
            }
            writeAtomically(dataDir.resolve("avatars").resolve(c.user.login + ".png"), png);
            c.user.avatarVersion++;
        }
        c.user.name = str(c.req, "name");
        save();
        return obj("profile", profile(c.user, c.host));
    }

    private JsonObject resetPassword(Ctx c) throws IOException {
        State.Account a = findByEmail(Objects.requireNonNullElse(str(c.req, "email"), "").trim());
        if (a == null) {
            throw new Refusal(404, "user_not_found");
        }
        String token = randomHex(16);
        State.ResetToken t = new State.ResetToken();
        t.login = a.login;
        t.time = System.currentTimeMillis();
        state.resetTokens.put(token, t);
        save();
        // No mail goes out from here: the link is written to the server's output instead.
        System.out.println("Password reset link for " + a.login + " <" + a.email + ">: http://" + c.host + "/reset?token=" + token);
        return new JsonObject();
    }

    private JsonObject plans(Ctx c) {
        JsonObject free = new JsonObject();
        free.addProperty("plan", "FREE");
        free.addProperty("max", FREE_MAX);
        free.addProperty("slave_users", 0);
        free.addProperty("price", "0");
        JsonObject team = new JsonObject();
        team.addProperty("plan", PAID_PLAN);
        team.addProperty("max", PAID_MAX);
        team.addProperty("slave_users", PAID_TEAM_USERS);
        team.addProperty("price", "not sold by this server");
        JsonObject o = new JsonObject();
        o.add("plans", arr(free));
        o.add("plans_teams", arr(team));
        o.add("plans_annual", new JsonArray());
        o.add("plans_teams_annual", new JsonArray());
        return o;
    }

    // ---- libraries ----

    private JsonObject libraries(Ctx c) {
        JsonArray own = new JsonArray();
        JsonArray managed = new JsonArray();
        for (State.Library lib : state.libraries.values()) {
            if (lib.owner.equals(c.user.login) || hasPersonalRight(lib, c.user)) {
                own.add(descriptor(lib, c.user));
            } else if (isTeamMaster(c.user) && c.user.login.equals(account(lib.owner).master)) {
                managed.add(descriptor(lib, c.user));
            }
        }
        JsonObject o = new JsonObject();
        o.add("libraries", own);
        o.add("managed_libraries", managed);
        o.add("storage", storage(c.user));
        if (c.user.master != null) {
            o.addProperty("master", c.user.master);
        }
        o.add("user_profile", profile(c.user, c.host));
        o.add("libraries_groups", State.GSON.toJsonTree(c.user.librariesGroups));
        return o;
    }

    private JsonObject rights(Ctx c) {
        State.Library lib = library(c.req);
        State.Right r = requireRight(lib, c.user);
        JsonArray users = new JsonArray();
        if (isManager(lib, c.user)) {
            lib.rights.forEach(x -> users.add(State.GSON.toJsonTree(x)));
        } else {
            users.add(State.GSON.toJsonTree(r));
        }
        JsonObject o = new JsonObject();
        o.add("users", users);
        o.add("descriptor", descriptor(lib, c.user));
        o.addProperty("allow_notifications", false);
        return o;
    }

    private JsonObject setRight(Ctx c) throws IOException {
        State.Library lib = library(c.req);
        requireManager(lib, c.user);
        State.Right in;
        try {
            in = State.GSON.fromJson(c.req.get("right"), State.Right.class);
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad_request");
        }
        if (in == null || in.user == null || in.user.isEmpty()) {
            throw new Refusal(400, "bad_request");
        }
        State.Account owner = account(lib.owner);
        State.Account teamMaster = account(owner.master != null ? owner.master : owner.login);
        State.UserGroup group = null;
        if (in.group != null || in.user.startsWith("@")) {
            for (State.UserGroup g : teamMaster.userGroups) {
                if (in.group != null ? g.id == in.group.id : ("@" + g.title).equals(in.user)) {
                    group = g;
                }
            }
            if (group == null) {
                throw new Refusal(404, "group_not_found");
            }
            in.user = "@" + group.title;
        } else if (!in.user.equals(PUBLIC)) {
            State.Account target = state.accounts.get(in.user);
            if (target == null) {
                throw new Refusal(404, "user_not_found");
            }
            if (target.login.equals(lib.owner)) {
                throw new Refusal(400, "user_is_owner");
            }
        }
        final State.UserGroup g = group;
        State.Right old = lib.rights.stream()
                .filter(x -> g != null ? x.group != null && x.group.id == g.id : x.group == null && x.user.equals(in.user))
                .findFirst().orElse(null);
        if (in.isAllDeny()) {
            if (old != null) {
                lib.rights.remove(old);
                lib.teamVersion++;
                save();
            }
            State.Right removed = new State.Right();
            removed.user = in.user;
            removed.group = group;
            return obj("right", State.GSON.toJsonTree(removed));
        }
        if (in.read < 0 || in.read > 2 || in.write < 0 || in.write > 3 || in.delete < 0 || in.delete > 3) {
            throw new Refusal(400, "bad_right");
        }
        if ((group != null || (in.fields != null && !in.fields.isEmpty())) && !paidPlan(owner)) {
            throw new Refusal(403, "team_plan_required");
        }
        State.Right r = new State.Right();
        r.user = in.user;
        r.group = group;
        r.read = in.read;
        r.write = in.write;
        r.create = in.create;
        r.delete = in.delete;
        r.conditions = in.conditions != null ? in.conditions : new ArrayList<>();
        r.fields = in.fields != null ? in.fields : new ArrayList<>();
        if (old != null) {
            lib.rights.set(lib.rights.indexOf(old), r);
        } else {
            lib.rights.add(r);
        }
        lib.teamVersion++;
        save();
        return obj("right", State.GSON.toJsonTree(r));
    }

    private JsonObject team(Ctx c) {
        State.Library lib = library(c.req);
        requireRight(lib, c.user);
        Map<String, State.Account> team = new LinkedHashMap<>();
        team.put(lib.owner, account(lib.owner));
        for (State.Right r : lib.rights) {
            if (r.group != null) {
                for (State.Account a : state.accounts.values()) {
                    if (!a.deleted && a.groups.contains(r.group.id)) {
                        team.put(a.login, a);
                    }
                }
            } else if (state.accounts.containsKey(r.user)) {
                team.put(r.user, state.accounts.get(r.user));
            }
        }
        JsonArray users = new JsonArray();
        team.values().forEach(a -> users.add(profile(a, c.host)));
        JsonObject o = new JsonObject();
        o.add("team", users);
        o.addProperty("team_version", lib.teamVersion);
        return o;
    }

    private JsonObject uploadLibrary(Ctx c) throws IOException {
        String uuid = str(c.req, "lib");
        if (uuid == null || uuid.isEmpty()) {
            throw new Refusal(400, "bad_request");
        }
        if (state.libraries.containsKey(uuid)) {
            throw new Refusal(409, "library_exists");
        }
        if (!paidPlan(c.user) && ownLibraries(c.user.login).size() >= FREE_LIBRARIES) {
            throw new Refusal(403, "libraries_limit");
        }
        State.Library lib = new State.Library();
        lib.uuid = uuid;
        lib.owner = c.user.login;
        lib.title = str(c.req, "title");
        lib.icon = str(c.req, "icon");
        lib.color = (int) num(c.req, "color", 0);
        lib.engineVersion = (int) num(c.req, "engine_version", 0);
        lib.created = state.now();
        lib.modelVersion = 1;
        state.libraries.put(uuid, lib);
        save();
        return obj("model_version", lib.modelVersion);
    }

    private JsonObject deleteLibrary(Ctx c) throws IOException {
        State.Library lib = library(c.req);
        if (!lib.owner.equals(c.user.login)) {
            throw new Refusal(403, "access_denied");
        }
        State.Account holder = storageHolder(account(lib.owner));
        for (State.FileRecord f : lib.files.values()) {
            if (f.uploaded) {
                holder.used -= f.size;
            }
        }
        state.libraries.remove(lib.uuid);
        state.accounts.values().forEach(a -> a.libraryGroup.remove(lib.uuid));
        save();
        FileUtils.deleteQuietly(dataDir.resolve("blobs").resolve(lib.uuid).toFile());
        return new JsonObject();
    }

    private JsonObject editLibrariesGroup(Ctx c) throws IOException {
        String title = str(c.req, "title");
        if (title == null || title.isBlank()) {
            throw new Refusal(400, "bad_request");
        }
        State.LibrariesGroup g;
        if (has(c.req, "id")) {
            g = librariesGroup(c.user, num(c.req, "id", 0));
        } else {
            g = new State.LibrariesGroup();
            g.id = state.nextId();
            g.owner = c.user.login;
            c.user.librariesGroups.add(g);
        }
        g.title = title;
        save();
        return obj("group", State.GSON.toJsonTree(g));
    }

    private JsonObject deleteLibrariesGroup(Ctx c) throws IOException {
        State.LibrariesGroup g = librariesGroup(c.user, num(c.req, "id", 0));
        c.user.librariesGroups.remove(g);
        c.user.libraryGroup.values().removeIf(id -> id == g.id);
        save();
        return new JsonObject();
    }

    private JsonObject setLibraryGroup(Ctx c) throws IOException {
        State.Library lib = library(c.req);
        requireRight(lib, c.user);
        if (has(c.req, "group")) {
            c.user.libraryGroup.put(lib.uuid, librariesGroup(c.user, num(c.req, "group", 0)).id);
        } else {
            c.user.libraryGroup.remove(lib.uuid);
        }
        save();
        return new JsonObject();
    }

    // ---- sync ----

    private JsonObject pullModel(Ctx c) {
        State.Library lib = library(c.req);
        requireRight(lib, c.user);
        requireNotFrozen(lib);
        JsonArray fields = new JsonArray();
        lib.fields.values().forEach(fields::add);
        JsonObject o = new JsonObject();
        o.addProperty("model_version", lib.modelVersion);
        o.addProperty("title", Objects.requireNonNullElse(lib.title, ""));
        o.addProperty("icon", lib.icon);
        o.add("options", lib.options);
        o.add("fields", fields);
        if (lib.aesKey != null) {
            o.addProperty("aes_key", lib.aesKey);
        }
        return o;
    }

    private JsonObject pullEntries(Ctx c) {
        State.Library lib = library(c.req);
        State.Right r = requireRight(lib, c.user);
        requireNotFrozen(lib);
        requireModelVersion(lib, c.req);
        long since = num(c.req, "data_version", 0);
        boolean manager = isManager(lib, c.user);
        JsonArray entries = new JsonArray();
        for (State.StoredEntry se : lib.entries.values()) {
            if (se.version > since && (manager || canReadEntry(r, c.user, se.entry))) {
                entries.add(manager ? se.entry : withoutHiddenFields(se.entry, r));
            }
        }
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        o.addProperty("data_version", lib.dataVersion);
        if (!lib.owner.equals(c.user.login)) {
            o.add("right", State.GSON.toJsonTree(r));
        }
        o.addProperty("last_comment_time", lib.comments.stream().mapToLong(x -> x.editTime).max().orElse(0));
        o.addProperty("team_version", lib.teamVersion);
        return o;
    }

    private JsonObject push(Ctx c) throws IOException {
        State.Library lib = library(c.req);
        State.Right r = requireRight(lib, c.user);
        requireNotFrozen(lib);
        requireModelVersion(lib, c.req);
        long clientData = num(c.req, "data_version", 0);
        JsonObject o = new JsonObject();
        if (c.req.has("model") && c.req.get("model").isJsonObject()) {
            pushModel(lib, c.user, c.req.getAsJsonObject("model"));
            o.addProperty("data_version", clientData);
            o.addProperty("model_version", lib.modelVersion);
            return o;
        }
        JsonArray in = c.req.has("entries") && c.req.get("entries").isJsonArray() ? c.req.getAsJsonArray("entries") : new JsonArray();
        if (in.size() > MAX_PUSH_ENTRIES) {
            throw new Refusal(400, "too_many_entries");
        }
        long before = lib.dataVersion;
        long version = before + 1;
        JsonObject errors = new JsonObject();
        JsonArray needUpload = new JsonArray();
        boolean applied = false;
        for (JsonElement e : in) {
            if (!e.isJsonObject() || str(e.getAsJsonObject(), "uuid") == null) {
                continue;
            }
            JsonObject entry = e.getAsJsonObject();
            String refusal = pushEntry(lib, c.user, r, entry, version, needUpload);
            if (refusal != null) {
                errors.addProperty(str(entry, "uuid"), refusal);
            } else {
                applied = true;
            }
        }
        if (applied) {
            lib.dataVersion = version;
            save();
        }
        // A client that was up to date gets the new version; one that missed others' changes
        // keeps its own, so its next pull still brings them.
        o.addProperty("data_version", clientData == before ? lib.dataVersion : Math.min(clientData, before));
        o.addProperty("model_version", lib.modelVersion);
        if (errors.size() > 0) {
            o.add("entry_errors", errors);
        }
        if (needUpload.size() > 0) {
            o.add("need_upload", needUpload);
        }
        return o;
    }

    private void pushModel(State.Library lib, State.Account user, JsonObject model) throws IOException {
        if (!isManager(lib, user)) {
            throw new Refusal(403, "access_denied");
        }
        int engine = (int) num(model, "engine_version", 0);
        if (engine < lib.engineVersion) {
            throw new Refusal(400, "template_engine_old");
        }
        lib.engineVersion = engine;
        if (model.has("fields") && model.get("fields").isJsonArray()) {
            for (JsonElement f : model.getAsJsonArray("fields")) {
                if (f.isJsonObject() && str(f.getAsJsonObject(), "uuid") != null) {
                    lib.fields.put(str(f.getAsJsonObject(), "uuid"), f.getAsJsonObject());
                }
            }
        }
        if (str(model, "title") != null) {
            lib.title = str(model, "title");
        }
        if (str(model, "icon") != null) {
            lib.icon = str(model, "icon");
        }
        if (model.has("options") && model.get("options").isJsonObject()) {
            lib.options = model.getAsJsonObject("options");
        }
        // The server only keeps the key string; an empty one makes the library unencrypted again.
        if (str(model, "aes_key") != null) {
            lib.aesKey = str(model, "aes_key").isEmpty() ? null : str(model, "aes_key");
        }
        lib.modelVersion++;
        save();
    }

    /**
     * Applies one pushed entry, or returns the code it is refused with.
     */
    private String pushEntry(State.Library lib, State.Account user, State.Right r, JsonObject in, long version, JsonArray needUpload) {
        String uuid = str(in, "uuid");
        State.StoredEntry se = lib.entries.get(uuid);
        JsonObject old = se != null ? se.entry : null;
        int oldStatus = old != null ? (int) num(old, "status", 0) : 0;
        int status = (int) num(in, "status", oldStatus);
        JsonArray values = in.has("fields") && in.get("fields").isJsonArray() ? in.getAsJsonArray("fields") : new JsonArray();
        boolean manager = isManager(lib, user);
        if (!manager) {
            if (old == null) {
                if (!r.create) {
                    return "no_create_right";
                }
            } else {
                if (status != oldStatus && !allows(r.delete, "delete", r, user, old)) {
                    return "no_delete_right";
                }
                for (JsonElement v : values) {
                    JsonObject value = v.getAsJsonObject();
                    int n = (int) num(value, "n", -1);
                    if (isValueChanged(value, fieldValue(old, n))) {
                        if (!allows(r.write, "write", r, user, old)) {
                            return "no_write_right";
                        }
                        if (r.field(n) != null) {
                            return "field_read_only";
                        }
                    }
                }
            }
        }
        long now = state.now();
        JsonObject e = old != null ? old.deepCopy() : new JsonObject();
        if (old == null) {
            e.addProperty("uuid", uuid);
            e.addProperty("create_time", num(in, "create_time", now));
            e.addProperty("author", manager && str(in, "author") != null ? str(in, "author") : user.login);
            e.add("fields", new JsonArray());
        }
        e.addProperty("edit_time", num(in, "edit_time", now));
        e.addProperty("status", status);
        e.addProperty("order_time", num(in, "order_time", old != null ? num(old, "order_time", now) : now));
        JsonArray stored = e.getAsJsonArray("fields");
        State.History h = new State.History();
        for (JsonElement v : values) {
            JsonObject value = storeValue(lib, uuid, v.getAsJsonObject(), needUpload);
            int n = (int) num(value, "n", -1);
            JsonObject before = null;
            for (int i = stored.size() - 1; i >= 0; i--) {
                if (num(stored.get(i).getAsJsonObject(), "n", -2) == n) {
                    before = stored.remove(i).getAsJsonObject();
                }
            }
            stored.add(value);
            // A revision keeps the values its fields had before it (the client rebuilds earlier
            // versions of the entry from them); creating an entry is no revision.
            if (old != null && isValueChanged(value, before)) {
                h.fields.add(before != null ? before : obj("n", n));
            }
        }
        lib.entries.put(uuid, new State.StoredEntry(version, e));
        if (h.fields.size() > 0) {
            h.id = state.nextId();
            h.entry = uuid;
            h.author = user.login;
            h.time = now;
            lib.history.add(h);
        }
        return null;
    }

    /**
     * The value as stored: local files become cloud files (new ones are asked for in need_upload),
     * cloud files the library doesn't know are dropped, and files the field no longer holds are
     * deleted.
     */
    private JsonObject storeValue(State.Library lib, String entry, JsonObject value, JsonArray needUpload) {
        int n = (int) num(value, "n", -1);
        JsonObject out = value.deepCopy();
        out.remove("local_files");
        JsonArray files = new JsonArray();
        Set<Long> keep = new HashSet<>();
        for (JsonElement f : array(value, "files")) {
            State.FileRecord rec = lib.files.get(num(f.getAsJsonObject(), "uid", 0));
            if (rec != null && rec.entry.equals(entry) && rec.number == n && keep.add(rec.uid)) {
                files.add(rec.toJson());
            }
        }
        for (JsonElement f : array(value, "local_files")) {
            JsonObject lf = f.getAsJsonObject();
            String path = str(lf, "path");
            String hash = str(lf, "hash");
            State.FileRecord rec = lib.files.values().stream()
                    .filter(x -> x.entry.equals(entry) && x.number == n && Objects.equals(x.path, path) && Objects.equals(x.hash, hash))
                    .findFirst().orElse(null);
            if (rec == null) {
                rec = new State.FileRecord();
                do {
                    rec.uid = random.nextLong() & Long.MAX_VALUE;
                } while (rec.uid == 0 || lib.files.containsKey(rec.uid));
                rec.entry = entry;
                rec.number = n;
                rec.path = path;
                rec.hash = hash;
                rec.size = num(lf, "size", 0);
                rec.blobKey = randomHex(16);
                lib.files.put(rec.uid, rec);
            }
            if (!keep.add(rec.uid)) {
                continue;
            }
            files.add(rec.toJson());
            if (!rec.uploaded) {
                JsonObject need = new JsonObject();
                need.addProperty("entry", entry);
                need.addProperty("n", n);
                need.addProperty("path", path);
                need.addProperty("uid", rec.uid);
                needUpload.add(need);
            }
        }
        out.add("files", files);
        State.Account holder = storageHolder(account(lib.owner));
        lib.files.values().removeIf(x -> {
            if (x.entry.equals(entry) && x.number == n && !keep.contains(x.uid)) {
                if (x.uploaded) {
                    holder.used -= x.size;
                }
                FileUtils.deleteQuietly(blobPath(lib.uuid, x.uid).toFile());
                return true;
            }
            return false;
        });
        return out;
    }

    private boolean isValueChanged(JsonObject value, JsonObject stored) {
        if (array(value, "local_files").size() > 0) {
            return true;
        }
        return stored == null || !comparable(value).equals(comparable(stored));
    }

    private JsonObject comparable(JsonObject value) {
        JsonObject o = value.deepCopy();
        o.remove("local_files");
        JsonArray uids = new JsonArray();
        for (JsonElement f : array(value, "files")) {
            uids.add(num(f.getAsJsonObject(), "uid", 0));
        }
        o.add("files", uids);
        return o;
    }

    // ---- comments and history ----

    private JsonObject listComments(Ctx c) {
        State.Library lib = library(c.req);
        State.Right r = requireReader(lib, c.user);
        long since = num(c.req, "since", 0);
        JsonArray list = new JsonArray();
        for (State.Comment x : lib.comments) {
            if (x.editTime > since && isCommentVisible(lib, r, c.user, x.entry)) {
                list.add(State.GSON.toJsonTree(x));
            }
        }
        return obj("comments", list);
    }

    private JsonObject addComment(Ctx c) throws IOException {
        State.Library lib = library(c.req);
        State.Right r = requireReader(lib, c.user);
        String entry = str(c.req, "entry");
        String message = str(c.req, "message");
        if (entry == null || (!entry.equals("root") && (!lib.entries.containsKey(entry) || !isCommentVisible(lib, r, c.user, entry)))) {
            throw new Refusal(404, "entry_not_found");
        }
        if (message == null || message.isEmpty()) {
            throw new Refusal(400, "bad_request");
        }
        State.Comment x = new State.Comment();
        x.id = state.nextId();
        x.entry = entry;
        x.author = c.user.login;
        x.message = message;
        x.createTime = state.now();
        x.editTime = x.createTime;
        lib.comments.add(x);
        save();
        return obj("id", x.id);
    }

    private JsonObject editComment(Ctx c) throws IOException {
        State.Library lib = library(c.req);
        requireReader(lib, c.user);
        long id = num(c.req, "id", 0);
        String message = str(c.req, "message");
        State.Comment x = lib.comments.stream().filter(k -> k.id == id).findFirst()
                .orElseThrow(() -> new Refusal(404, "comment_not_found"));
        boolean author = x.author.equals(c.user.login);
        if (!author && !(isManager(lib, c.user) && "%deleted%".equals(message))) {
            throw new Refusal(403, "access_denied");
        }
        if (message == null || message.isEmpty()) {
            throw new Refusal(400, "bad_request");
        }
        x.message = message;
        x.editTime = state.now();
        save();
        return new JsonObject();
    }

    private JsonObject listHistory(Ctx c) {
        State.Library lib = library(c.req);
        State.Right r = requireReader(lib, c.user);
        long since = num(c.req, "since", 0);
        boolean manager = isManager(lib, c.user);
        JsonArray list = new JsonArray();
        for (State.History h : lib.history) {
            State.StoredEntry se = lib.entries.get(h.entry);
            if (h.time > since && se != null && (manager || canReadEntry(r, c.user, se.entry))) {
                JsonObject o = State.GSON.toJsonTree(h).getAsJsonObject();
                if (!manager) {
                    JsonArray visible = new JsonArray();
                    h.fields.forEach(f -> {
                        State.FieldRight fr = r.field((int) num(f.getAsJsonObject(), "n", -1));
                        if (fr == null || fr.right != 0) {
                            visible.add(f);
                        }
                    });
                    o.add("fields", visible);
                }
                list.add(o);
            }
        }
        return obj("history", list);
    }

    // ---- access tokens ----

    private JsonObject editAccessToken(Ctx c) throws IOException {
        State.AccessToken in;
        try {
            in = State.GSON.fromJson(c.req.get("token"), State.AccessToken.class);
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad_request");
        }
        if (in == null || in.access < 0 || in.access > 15) {
            throw new Refusal(400, "bad_request");
        }
        List<String> libs = in.libraries != null ? in.libraries : new ArrayList<>();
        for (String l : libs) {
            if (!l.equals("all") && (!state.libraries.containsKey(l) || effectiveRight(state.libraries.get(l), c.user) == null)) {
                throw new Refusal(404, "library_not_found");
            }
        }
        State.AccessToken t;
        if (in.id == null) {
            t = new State.AccessToken();
            t.id = randomHex(20);
            c.user.tokens.add(t);
        } else {
            t = c.user.tokens.stream().filter(k -> k.id.equals(in.id)).findFirst()
                    .orElseThrow(() -> new Refusal(404, "token_not_found"));
        }
        t.access = in.access;
        t.libraries = new ArrayList<>(libs);
        save();
        return obj("token", State.GSON.toJsonTree(t));
    }

    private JsonObject deleteAccessToken(Ctx c) throws IOException {
        String id = str(c.req, "id");
        if (!c.user.tokens.removeIf(t -> t.id.equals(id))) {
            throw new Refusal(404, "token_not_found");
        }
        save();
        return new JsonObject();
    }

    // ---- team ----

    private JsonObject slaveUsers(Ctx c) {
        State.Account master = c.user.master != null ? account(c.user.master) : c.user;
        JsonArray users = new JsonArray();
        JsonArray groups = new JsonArray();
        if (paidPlan(c.user)) {
            for (State.Account a : teamUsers(master)) {
                JsonObject u = new JsonObject();
                u.addProperty("l", a.login);
                u.addProperty("e", a.email);
                u.addProperty("d", a.deleted);
                JsonObject p = profile(a, c.host);
                if (p.has("avatar")) {
                    u.add("a", p.get("avatar"));
                }
                u.addProperty("n", a.name);
                u.add("g", State.GSON.toJsonTree(a.groups));
                users.add(u);
            }
            master.userGroups.forEach(g -> groups.add(State.GSON.toJsonTree(g)));
        }
        JsonObject o = new JsonObject();
        o.add("users", users);
        o.add("groups", groups);
        o.add("storage", storage(c.user));
        o.addProperty("left_users", paidPlan(c.user) ? PAID_TEAM_USERS - activeTeamUsers(master) : 0);
        return o;
    }

    private JsonObject setSlaveUserStatus(Ctx c) throws IOException {
        State.Account a = teamUser(c, str(c.req, "login"));
        boolean deleted = bool(c.req, "deleted");
        if (a.deleted && !deleted && activeTeamUsers(c.user) >= PAID_TEAM_USERS) {
            throw new Refusal(400, "no_licenses");
        }
        a.deleted = deleted;
        if (deleted) {
            state.sessions.values().removeIf(a.login::equals);
        }
        save();
        return new JsonObject();
    }

    private JsonObject setUserGroups(Ctx c) throws IOException {
        State.Account a = teamUser(c, str(c.req, "login"));
        List<Long> ids = new ArrayList<>();
        for (JsonElement e : array(c.req, "groups")) {
            long id = e.getAsLong();
            if (c.user.userGroups.stream().noneMatch(g -> g.id == id)) {
                throw new Refusal(404, "group_not_found");
            }
            ids.add(id);
        }
        a.groups = ids;
        state.libraries.values().stream().filter(l -> l.rights.stream().anyMatch(r -> r.group != null)).forEach(l -> l.teamVersion++);
        save();
        return new JsonObject();
    }

    private JsonObject addUserGroup(Ctx c) throws IOException {
        requireTeamMaster(c.user);
        String title = str(c.req, "title");
        if (title == null || title.isBlank()) {
            throw new Refusal(400, "bad_request");
        }
        if (c.user.userGroups.stream().anyMatch(g -> g.title.equals(title))) {
            throw new Refusal(400, "group_exists");
        }
        State.UserGroup g = new State.UserGroup();
        g.id = state.nextId();
        g.title = title;
        c.user.userGroups.add(g);
        save();
        return obj("group", State.GSON.toJsonTree(g));
    }

    private JsonObject deleteUserGroup(Ctx c) throws IOException {
        requireTeamMaster(c.user);
        long id = num(c.req, "id", 0);
        if (!c.user.userGroups.removeIf(g -> g.id == id)) {
            throw new Refusal(404, "group_not_found");
        }
        state.accounts.values().forEach(a -> a.groups.remove(id));
        for (State.Library lib : state.libraries.values()) {
            if (lib.rights.removeIf(r -> r.group != null && r.group.id == id)) {
                lib.teamVersion++;
            }
        }
        save();
        return new JsonObject();
    }

    // ---- template catalog ----

    private JsonObject listTemplates(Ctx c) {
        String cat = Objects.requireNonNullElse(str(c.req, "cat"), "");
        List<State.Template> list;
        switch (cat) {
            case "my":
                list = state.templates.stream().filter(t -> t.author.equals(c.user.login)).collect(Collectors.toList());
                break;
            case "features":
                list = state.templates.stream().filter(t -> t.featured).collect(Collectors.toList());
                break;
            case "popular":
                list = state.templates.stream().sorted(Comparator.comparingLong((State.Template t) -> t.used).reversed()).limit(50).collect(Collectors.toList());
                break;
            case "latest":
                list = state.templates.stream().sorted(Comparator.comparingLong((State.Template t) -> t.createTime).reversed()).limit(50).collect(Collectors.toList());
                break;
            default:
                if (!cat.matches("\\d{1,2}") || Integer.parseInt(cat) > 14) {
                    throw new Refusal(400, "bad_category");
                }
                list = state.templates.stream().filter(t -> t.cat == Integer.parseInt(cat)).collect(Collectors.toList());
        }
        return templateItems(list);
    }

    private JsonObject searchTemplates(Ctx c) {
        String q = Objects.requireNonNullElse(str(c.req, "q"), "").toLowerCase(Locale.ROOT).trim();
        return templateItems(state.templates.stream()
                .filter(t -> !q.isEmpty() && (t.title + "\n" + Objects.requireNonNullElse(t.desc, "")).toLowerCase(Locale.ROOT).contains(q))
                .collect(Collectors.toList()));
    }

    private JsonObject getTemplate(Ctx c) throws IOException {
        State.Template t = template(c.req);
        t.used++;
        save();
        return obj("body", t.body);
    }

    private JsonObject setTemplateFeature(Ctx c) throws IOException {
        State.Template t = template(c.req);
        if (!moderators.contains(c.user.login)) {
            throw new Refusal(403, "access_denied");
        }
        t.featured = bool(c.req, "featured");
        save();
        return new JsonObject();
    }

    private JsonObject shareTemplate(Ctx c) throws IOException {
        String title = str(c.req, "title");
        String body = str(c.req, "bodyJson");
        int cat = (int) num(c.req, "cat", -1);
        if (title == null || title.isBlank() || body == null || body.isEmpty() || cat < 0 || cat > 14) {
            throw new Refusal(400, "bad_request");
        }
        State.Template t = new State.Template();
        t.id = state.nextId();
        t.author = c.user.login;
        t.title = title;
        t.desc = str(c.req, "desc");
        t.icon = str(c.req, "icon");
        t.lang = str(c.req, "lang");
        t.cat = cat;
        t.body = body;
        t.createTime = state.now();
        state.templates.add(t);
        save();
        return new JsonObject();
    }

    private JsonObject deleteTemplate(Ctx c) throws IOException {
        State.Template t = template(c.req);
        if (!t.author.equals(c.user.login) && !moderators.contains(c.user.login)) {
            throw new Refusal(403, "access_denied");
        }
        state.templates.remove(t);
        save();
        return new JsonObject();
    }

    private JsonObject templateItems(List<State.Template> list) {
        JsonArray items = new JsonArray();
        for (State.Template t : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("title", t.title);
            o.addProperty("desc", t.desc);
            o.addProperty("icon", t.icon);
            o.addProperty("create_time", t.createTime);
            o.addProperty("used", t.used);
            o.addProperty("featured", t.featured);
            items.add(o);
        }
        return obj("templates", items);
    }

    private State.Template template(JsonObject req) {
        long id = num(req, "id", 0);
        return state.templates.stream().filter(t -> t.id == id).findFirst()
                .orElseThrow(() -> new Refusal(404, "template_not_found"));
    }

    // ---- plain HTTP: files, library links, avatars, pricing, password reset ----

    private void uploadFile(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        byte[] data = ex.getRequestBody().readAllBytes();
        synchronized (this) {
            State.Account user = sessionUser(ex);
            State.Library lib = state.libraries.get(q.get("lib"));
            if (lib == null) {
                throw new Refusal(404, "library_not_found");
            }
            State.Right r = effectiveRight(lib, user);
            if (r == null || (!isManager(lib, user) && !r.create && r.write == 0)) {
                throw new Refusal(403, "access_denied");
            }
            State.FileRecord rec = lib.files.get(parseLong(q.get("uid")));
            if (rec == null) {
                throw new Refusal(404, "file_not_found");
            }
            State.Account holder = storageHolder(account(lib.owner));
            long delta = data.length - (rec.uploaded ? rec.size : 0);
            if (holder.used + delta > storageMax(account(lib.owner))) {
                throw new Refusal(507, "storage_full");
            }
            writeAtomically(blobPath(lib.uuid, rec.uid), data);
            rec.size = data.length;
            rec.uploaded = true;
            holder.used += delta;
            save();
        }
        sendJson(ex, 200, new JsonObject(), null);
    }

    private void blob(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        State.Library lib = null;
        State.FileRecord rec = null;
        synchronized (this) {
            if (q.containsKey("blob")) {
                for (State.Library l : state.libraries.values()) {
                    for (State.FileRecord f : l.files.values()) {
                        if (f.blobKey.equals(q.get("blob"))) {
                            lib = l;
                            rec = f;
                        }
                    }
                }
            } else if (q.containsKey("uid") && q.getOrDefault("lib", "").startsWith("base64")) {
                String uuid;
                try {
                    uuid = new String(Base64.getDecoder().decode(q.get("lib").substring(6)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    throw new Refusal(400, "bad_request");
                }
                lib = state.libraries.get(uuid);
                rec = lib != null ? lib.files.get(parseLong(q.get("uid"))) : null;
            }
            if (rec == null || !rec.uploaded) {
                throw new Refusal(404, "file_not_found");
            }
            // The client fetches files without its session; with one, the reader's rights count.
            if (ex.getRequestHeaders().getFirst("session") != null) {
                State.Right r = effectiveRight(lib, sessionUser(ex));
                if (r == null || r.read == 0) {
                    throw new Refusal(403, "access_denied");
                }
            }
        }
        byte[] data = Files.readAllBytes(blobPath(lib.uuid, rec.uid));
        String type = rec.path != null ? URLConnection.guessContentTypeFromName(rec.path) : null;
        send(ex, 200, type != null ? type : "application/octet-stream", data);
    }

    /**
     * The UUID of the public library named in the URL (any link holding its UUID, e.g.
     * http://host/lib/UUID), as plain text.
     */
    private void libUuid(HttpExchange ex) throws IOException {
        String uri = Objects.requireNonNullElse(query(ex).get("uri"), "").toLowerCase(Locale.ROOT);
        String found = null;
        synchronized (this) {
            for (State.Library lib : state.libraries.values()) {
                if (!uri.isEmpty() && uri.contains(lib.uuid.toLowerCase(Locale.ROOT)) && publicRight(lib) != null) {
                    found = lib.uuid;
                }
            }
        }
        if (found == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/plain; charset=utf-8", found.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void libraryPage(HttpExchange ex, String uuid) throws IOException {
        String title;
        synchronized (this) {
            State.Library lib = state.libraries.get(uuid);
            title = lib != null && publicRight(lib) != null ? lib.title : null;
        }
        if (title == null) {
            sendHtml(ex, 404, "Library not found", "<p>No public library has this address.</p>");
        } else {
            sendHtml(ex, 200, title, "<p>Public library <b>" + html(title) + "</b>. Open it in the program with "
                    + "<i>Open by URL</i> and this address.</p>");
        }
    }

    private void avatar(HttpExchange ex) throws IOException {
        String login = Objects.requireNonNullElse(query(ex).get("user"), "");
        Path file = dataDir.resolve("avatars").resolve(login + ".png");
        if (!login.chars().allMatch(Character::isLetterOrDigit) || login.isEmpty() || !Files.exists(file)) {
            throw new Refusal(404, "not_found");
        }
        send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    private void pricing(HttpExchange ex) throws IOException {
        String login = query(ex).get("user");
        String text;
        synchronized (this) {
            State.Account a = login != null ? state.accounts.get(login) : null;
            if (a == null) {
                text = "<p>No account is named here.</p>";
            } else if (!paidPlan(a)) {
                text = "<p>The account <b>" + html(a.login) + "</b> is on the <b>free plan</b> ("
                        + FileUtils.byteCountToDisplaySize(FREE_MAX) + " of cloud storage, lite desktop version).</p>";
            } else {
                text = "<p>The account <b>" + html(a.login) + "</b> is on the <b>" + PAID_PLAN + "</b> team plan.</p>";
            }
        }
        sendHtml(ex, 200, "Plans", text + "<p>This is a test stand-in of the cloud server. It sells nothing and takes no payments.</p>");
    }

    private void resetPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String token = Objects.requireNonNullElse(q.get("token"), "");
        synchronized (this) {
            State.ResetToken t = state.resetTokens.get(token);
            if (t == null || System.currentTimeMillis() - t.time > RESET_TOKEN_LIFETIME || !state.accounts.containsKey(t.login)) {
                sendHtml(ex, 404, "Password reset", "<p>This link is not valid.</p>");
                return;
            }
            String pass = q.get("pass");
            if (!"POST".equals(ex.getRequestMethod()) || pass == null || pass.isEmpty()) {
                sendHtml(ex, 200, "Password reset", "<form method='post'><input type='hidden' name='token' value='" + html(token)
                        + "'><p>New password for <b>" + html(t.login) + "</b>: <input type='password' name='pass'>"
                        + " <input type='submit' value='Save'></p></form>");
                return;
            }
            State.Account a = state.accounts.get(t.login);
            a.salt = randomHex(16);
            a.passHash = hash(a.salt, pass);
            state.resetTokens.remove(token);
            save();
        }
        sendHtml(ex, 200, "Password reset", "<p>The password is changed.</p>");
    }

    // ---- rights ----

    private State.Right effectiveRight(State.Library lib, State.Account u) {
        if (isManager(lib, u)) {
            State.Right r = new State.Right();
            r.user = u.login;
            r.read = 1;
            r.write = 1;
            r.create = true;
            r.delete = 1;
            return r;
        }
        State.Right direct = null, group = null, everyone = null;
        for (State.Right r : lib.rights) {
            if (r.group != null) {
                if (group == null && u.groups.contains(r.group.id)) {
                    group = r;
                }
            } else if (r.user.equals(PUBLIC)) {
                everyone = r;
            } else if (r.user.equals(u.login)) {
                direct = r;
            }
        }
        return direct != null ? direct : group != null ? group : everyone;
    }

    private boolean hasPersonalRight(State.Library lib, State.Account u) {
        return lib.rights.stream().anyMatch(r -> r.group != null ? u.groups.contains(r.group.id) : r.user.equals(u.login));
    }

    private State.Right publicRight(State.Library lib) {
        return lib.rights.stream().filter(r -> r.group == null && r.user.equals(PUBLIC) && r.read != 0).findFirst().orElse(null);
    }

    /** The owner, or the paying team master of the owner. */
    private boolean isManager(State.Library lib, State.Account u) {
        return lib.owner.equals(u.login) || (isTeamMaster(u) && u.login.equals(account(lib.owner).master));
    }

    private boolean canReadEntry(State.Right r, State.Account u, JsonObject entry) {
        return r.read == 1 || (r.read == 2 && u.login.equals(str(entry, "author")));
    }

    /**
     * Level 1 allows every entry, 2 the user's own entries, 3 entries whose user field named by
     * a condition of this type holds the user.
     */
    private boolean allows(int level, String type, State.Right r, State.Account u, JsonObject entry) {
        if (level == 1) {
            return true;
        }
        if (level == 2) {
            return u.login.equals(str(entry, "author"));
        }
        if (level == 3) {
            for (State.Condition cond : r.conditions) {
                if (type.equals(cond.right) && cond.condition != null && cond.condition.matches("\\d+")) {
                    JsonObject value = fieldValue(entry, Integer.parseInt(cond.condition));
                    String s = value != null ? str(value, "s") : null;
                    if (s != null && List.of(s.split("\n")).contains(USER_URI_PREFIX + u.login)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private JsonObject withoutHiddenFields(JsonObject entry, State.Right r) {
        JsonObject e = entry.deepCopy();
        JsonArray visible = new JsonArray();
        for (JsonElement f : array(entry, "fields")) {
            State.FieldRight fr = r.field((int) num(f.getAsJsonObject(), "n", -1));
            if (fr == null || fr.right != 0) {
                visible.add(f);
            }
        }
        e.add("fields", visible);
        return e;
    }

    private boolean isCommentVisible(State.Library lib, State.Right r, State.Account u, String entry) {
        if (entry.equals("root") || isManager(lib, u)) {
            return true;
        }
        State.StoredEntry se = lib.entries.get(entry);
        return se != null && canReadEntry(r, u, se.entry);
    }

    private State.Library library(JsonObject req) {
        State.Library lib = state.libraries.get(Objects.requireNonNullElse(str(req, "lib"), ""));
        if (lib == null) {
            throw new Refusal(404, "library_not_found");
        }
        return lib;
    }

    private State.Right requireRight(State.Library lib, State.Account u) {
        State.Right r = effectiveRight(lib, u);
        if (r == null) {
            throw new Refusal(403, "access_denied");
        }
        return r;
    }

    private State.Right requireReader(State.Library lib, State.Account u) {
        State.Right r = requireRight(lib, u);
        if (r.read == 0) {
            throw new Refusal(403, "access_denied");
        }
        return r;
    }

    private void requireManager(State.Library lib, State.Account u) {
        if (!isManager(lib, u)) {
            throw new Refusal(403, "access_denied");
        }
    }

    private void requireModelVersion(State.Library lib, JsonObject req) {
        if (num(req, "model_version", 0) != lib.modelVersion) {
            throw new Refusal(409, "model_not_equal");
        }
    }

    /**
     * On the free plan only the owner's first three libraries can be synced.
     */
    private void requireNotFrozen(State.Library lib) {
        if (isFrozen(lib)) {
            throw new Refusal(403, "library_frozen");
        }
    }

    private boolean isFrozen(State.Library lib) {
        State.Account owner = account(lib.owner);
        return !paidPlan(owner) && ownLibraries(owner.login).indexOf(lib) >= FREE_LIBRARIES;
    }

    private List<State.Library> ownLibraries(String login) {
        return state.libraries.values().stream().filter(l -> l.owner.equals(login))
                .sorted(Comparator.comparingLong(l -> l.created)).collect(Collectors.toList());
    }

    // ---- accounts and plans ----

    /** Paid is set only from Java (setPaid); a team user has the plan of its master. */
    private boolean paidPlan(State.Account a) {
        return paid.contains(a.master != null ? a.master : a.login);
    }

    private boolean isTeamMaster(State.Account a) {
        return a.master == null && paid.contains(a.login);
    }

    private void requireTeamMaster(State.Account a) {
        if (!isTeamMaster(a)) {
            throw new Refusal(403, "team_plan_required");
        }
    }

    private List<State.Account> teamUsers(State.Account master) {
        return state.accounts.values().stream().filter(a -> master.login.equals(a.master)).collect(Collectors.toList());
    }

    private long activeTeamUsers(State.Account master) {
        return teamUsers(master).stream().filter(a -> !a.deleted).count();
    }

    private State.Account teamUser(Ctx c, String login) {
        requireTeamMaster(c.user);
        State.Account a = login != null ? state.accounts.get(login) : null;
        if (a == null || !c.user.login.equals(a.master)) {
            throw new Refusal(404, "user_not_found");
        }
        return a;
    }

    /** Files of a team user's libraries count against the master's storage. */
    private State.Account storageHolder(State.Account a) {
        return a.master != null ? account(a.master) : a;
    }

    private long storageMax(State.Account a) {
        return paidPlan(a) ? PAID_MAX : FREE_MAX;
    }

    private JsonObject storage(State.Account a) {
        boolean p = paidPlan(a);
        JsonObject o = new JsonObject();
        o.addProperty("plan", p ? PAID_PLAN : "FREE");
        o.addProperty("used", storageHolder(a).used);
        o.addProperty("max", storageMax(a));
        o.addProperty("slave_users", p ? PAID_TEAM_USERS : 0);
        o.addProperty("desktop_version", p ? "full" : "lite");
        return o;
    }

    private JsonObject profile(State.Account a, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.login);
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        if (a.avatarVersion > 0) {
            o.addProperty("avatar", "http://" + host + "/avatar?user=" + a.login + "&v=" + a.avatarVersion);
        }
        return o;
    }

    private JsonObject descriptor(State.Library lib, State.Account u) {
        JsonObject model = new JsonObject();
        model.addProperty("uuid", lib.uuid);
        model.addProperty("title", lib.title);
        model.addProperty("icon", lib.icon);
        model.addProperty("color", lib.color);
        JsonObject o = new JsonObject();
        o.add("model", model);
        o.addProperty("owner", lib.owner);
        State.Right r = effectiveRight(lib, u);
        o.add("right", State.GSON.toJsonTree(r != null ? r : new State.Right()));
        o.addProperty("frozen", isFrozen(lib));
        if (u.libraryGroup.containsKey(lib.uuid)) {
            o.addProperty("group", u.libraryGroup.get(lib.uuid));
        }
        o.addProperty("entries", lib.entries.values().stream().filter(e -> num(e.entry, "status", 0) != 2).count());
        return o;
    }

    private State.LibrariesGroup librariesGroup(State.Account u, long id) {
        return u.librariesGroups.stream().filter(g -> g.id == id).findFirst()
                .orElseThrow(() -> new Refusal(404, "group_not_found"));
    }

    private State.Account account(String login) {
        return state.accounts.get(login);
    }

    private State.Account findAccount(String login) {
        if (login == null) {
            return null;
        }
        State.Account a = state.accounts.get(login);
        return a != null ? a : findByEmail(login);
    }

    /**
     * The verified e-mail of "#google_sign_in#" + id token, as the tokeninfo address answers it;
     * 403 google_token_invalid when it refuses the token.
     */
    private String googleEmail(String pass) throws IOException {
        if (googleTokenInfoUrl == null) {
            throw new Refusal(503, "google_sign_in_unavailable");
        }
        String token = URLEncoder.encode(pass.substring(GOOGLE_SIGN_IN_MARK.length()), StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(googleTokenInfoUrl + "?id_token=" + token).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new Refusal(403, "google_token_invalid");
            }
            JsonObject info = JsonParser.parseString(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (str(info, "email") == null || !"true".equals(str(info, "email_verified"))) {
                throw new Refusal(403, "google_token_invalid");
            }
            return str(info, "email");
        } finally {
            conn.disconnect();
        }
    }

    private State.Account findByEmail(String email) {
        return state.accounts.values().stream().filter(a -> a.email != null && a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private State.Account sessionUser(HttpExchange ex) {
        String session = ex.getRequestHeaders().getFirst("session");
        State.Account a = session != null && state.sessions.containsKey(session) ? account(state.sessions.get(session)) : null;
        if (a == null) {
            throw new Refusal(401, "session_expired");
        }
        return a;
    }

    static boolean isClientTooOld(String agent) {
        if (agent == null || !agent.startsWith("Memento/")) {
            return false;
        }
        String[] parts = agent.substring(8).split("[.\\-\\s]");
        for (int i = 0; i < MIN_CLIENT_VERSION.length; i++) {
            if (i >= parts.length || !parts[i].matches("\\d{1,9}")) {
                // A version without numbers (e.g. a development build) is not judged.
                return i == 0 ? false : 0 < MIN_CLIENT_VERSION[i];
            }
            int v = Integer.parseInt(parts[i]);
            if (v != MIN_CLIENT_VERSION[i]) {
                return v < MIN_CLIENT_VERSION[i];
            }
        }
        return false;
    }

    // ---- helpers ----

    private synchronized void save() throws IOException {
        state.save(stateFile);
    }

    private Path blobPath(String lib, long uid) {
        return dataDir.resolve("blobs").resolve(lib).resolve(Long.toString(uid));
    }

    private static void writeAtomically(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String hash(String salt, String pass) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + pass).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseQuery(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException | NullPointerException e) {
            throw new Refusal(400, "bad_request");
        }
    }

    private static JsonObject fieldValue(JsonObject entry, int n) {
        for (JsonElement f : array(entry, "fields")) {
            if (num(f.getAsJsonObject(), "n", -1) == n) {
                return f.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static long num(JsonObject o, String key, long def) {
        try {
            return has(o, key) ? o.get(key).getAsLong() : def;
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad_request");
        }
    }

    private static boolean bool(JsonObject o, String key) {
        return has(o, key) && o.get(key).getAsBoolean();
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject obj(String key, long value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    private static JsonObject error(String code) {
        return obj("error", code);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body, Map<String, String> headers) throws IOException {
        if (headers != null) {
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        }
        send(ex, code, "application/json; charset=utf-8", State.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, int code, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }
}
