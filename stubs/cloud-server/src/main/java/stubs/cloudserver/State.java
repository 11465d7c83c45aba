// Part of the small stand-in cloud server (stubs/cloud-server), written from this program's client code; not the real server.
package stubs.cloudserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything the server keeps, saved as one JSON file (state.json) in the data folder. Classes
 * that also travel on the wire name their fields with the protocol's JSON keys.
 */
class State {
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping().create();

    long nextId = 1;
    long lastTime;
    Map<String, Account> accounts = new TreeMap<>();
    /** session id -> login */
    Map<String, String> sessions = new HashMap<>();
    /** password reset token -> login and creation time */
    Map<String, ResetToken> resetTokens = new HashMap<>();
    Map<String, Library> libraries = new LinkedHashMap<>();
    List<Template> templates = new ArrayList<>();

    static class Account {
        String login;
        String email;
        String name;
        String salt;
        String passHash;
        /** login of the team master for a team (slave) user */
        String master;
        /** a team user deactivated by the master */
        boolean deleted;
        /** ids of the master's user groups this team user belongs to */
        List<Long> groups = new ArrayList<>();
        /** bytes of stored files charged to this account */
        long used;
        int avatarVersion;
        /** user groups of a team master */
        List<UserGroup> userGroups = new ArrayList<>();
        List<LibrariesGroup> librariesGroups = new ArrayList<>();
        /** library UUID -> libraries group id, per user */
        Map<String, Long> libraryGroup = new HashMap<>();
        List<AccessToken> tokens = new ArrayList<>();
    }

    static class ResetToken {
        String login;
        long time;
    }

    static class UserGroup {
        @SerializedName("id") long id;
        @SerializedName("title") String title;
    }

    static class LibrariesGroup {
        @SerializedName("id") long id;
        @SerializedName("title") String title;
        @SerializedName("owner") String owner;
    }

    static class AccessToken {
        @SerializedName("id") String id;
        @SerializedName("access") int access;
        @SerializedName("libraries") List<String> libraries = new ArrayList<>();
    }

    static class Right {
        @SerializedName("user") String user;
        @SerializedName("read") int read;
        @SerializedName("write") int write;
        @SerializedName("create") boolean create;
        @SerializedName("delete") int delete;
        @SerializedName("wait") boolean waiting;
        @SerializedName("group") UserGroup group;
        @SerializedName("conditions") List<Condition> conditions = new ArrayList<>();
        @SerializedName("fields") List<FieldRight> fields = new ArrayList<>();

        boolean isAllDeny() {
            return read == 0 && write == 0 && delete == 0 && !create;
        }

        FieldRight field(int number) {
            for (FieldRight f : fields) {
                if (f.number == number) {
                    return f;
                }
            }
            return null;
        }
    }

    static class Condition {
        @SerializedName("right") String right;
        @SerializedName("condition") String condition;
    }

    static class FieldRight {
        @SerializedName("n") int number;
        @SerializedName("right") int right;
    }

    static class Library {
        String uuid;
        String owner;
        String title;
        String icon;
        int color;
        int engineVersion;
        long created;
        long modelVersion;
        long dataVersion;
        int teamVersion;
        /** the key string of an encrypted library as a client pushed it ("aes_key"); null for none */
        String aesKey;
        JsonObject options = new JsonObject();
        /** field template UUID -> {"uuid","deleted","json"} */
        Map<String, JsonObject> fields = new LinkedHashMap<>();
        Map<String, StoredEntry> entries = new LinkedHashMap<>();
        List<Right> rights = new ArrayList<>();
        /** cloud file id -> file */
        Map<Long, FileRecord> files = new LinkedHashMap<>();
        List<Comment> comments = new ArrayList<>();
        List<History> history = new ArrayList<>();
    }

    static class StoredEntry {
        /** data version of the entry's last change */
        long version;
        JsonObject entry;

        StoredEntry(long version, JsonObject entry) {
            this.version = version;
            this.entry = entry;
        }
    }

    static class FileRecord {
        long uid;
        String entry;
        int number;
        String path;
        String hash;
        long size;
        String blobKey;
        boolean uploaded;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("uid", uid);
            o.addProperty("size", size);
            o.addProperty("path", path);
            o.addProperty("hash", hash);
            o.addProperty("blob", blobKey);
            return o;
        }
    }

    static class Comment {
        @SerializedName("id") long id;
        @SerializedName("entry") String entry;
        @SerializedName("author") String author;
        @SerializedName("message") String message;
        @SerializedName("create_time") long createTime;
        @SerializedName("edit_time") long editTime;
    }

    static class History {
        @SerializedName("id") long id;
        @SerializedName("entry") String entry;
        @SerializedName("author") String author;
        @SerializedName("time") long time;
        @SerializedName("fields") JsonArray fields = new JsonArray();
    }

    static class Template {
        long id;
        String author;
        String title;
        String desc;
        String icon;
        String lang;
        int cat;
        String body;
        long createTime;
        long used;
        boolean featured;
    }

    static State load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return new State();
        }
        return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
    }

    /**
     * Writes a temporary file beside the state file, then moves it over the old one.
     */
    void save(Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    long nextId() {
        return nextId++;
    }

    /**
     * Milliseconds, never the same or smaller than the last value handed out, so "since" queries
     * see every change.
     */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }
}
