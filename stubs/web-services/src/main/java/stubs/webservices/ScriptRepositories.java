// Part of the small stand-in for the outside web services (stubs/web-services), written for this program from its callers; not the real services.
package stubs.webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Script repositories as the program's script libraries read them (LoadRepositoriesService,
 * AddGitHubRepositoryService, ScriptDownloader): folder listings in the GitHub contents format and
 * the files themselves. The folder {@code repos/<owner>/<name>} of the data folder is the
 * repository {@code <owner>/<name>}; a data folder without {@code repos} gets the sample
 * repository {@code examples/scripts}.
 * <ul>
 * <li>{@code GET /repos/<owner>/<name>/contents[/<path>]}: a folder's listing, a JSON array of
 * {@code name, path, sha, size, type ("file" or "dir"), url, download_url}; for a file, its item.</li>
 * <li>{@code GET /raw/<owner>/<name>/<path>}: the file.</li>
 * </ul>
 */
class ScriptRepositories {

    private final Path root;

    ScriptRepositories(Path dataDir) throws IOException {
        root = dataDir.resolve("repos");
        if (!Files.exists(root)) {
            Path sample = root.resolve("examples").resolve("scripts");
            Files.createDirectories(sample.resolve("text"));
            Files.writeString(sample.resolve("README.md"), "Sample script libraries of the stand-in.\n");
            Files.writeString(sample.resolve("text").resolve("strings.js"),
                    "// Text helpers.\n"
                    + "function capitalize(s) { s = String(s); return s.charAt(0).toUpperCase() + s.substring(1); }\n"
                    + "function repeat(s, n) { var r = ''; for (var i = 0; i < n; i++) r += s; return r; }\n");
            Files.writeString(sample.resolve("numbers.js"),
                    "// Number helpers.\n"
                    + "function round2(x) { return Math.round(x * 100) / 100; }\n"
                    + "function percent(part, whole) { return whole ? round2(part * 100 / whole) : 0; }\n");
        }
    }

    static boolean handles(String path) {
        return path.startsWith("/repos/") || path.startsWith("/raw/");
    }

    void handle(HttpExchange ex, String base) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/raw/")) {
            Path file = resolve(path.substring("/raw/".length()));
            if (file == null || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "Not Found");
                return;
            }
            send(ex, 200, "application/javascript", Files.readString(file));
            return;
        }
        // /repos/<owner>/<name>/contents[/<path>]
        String[] parts = path.substring("/repos/".length()).split("/", 4);
        if (parts.length < 3 || !"contents".equals(parts[2])) {
            send(ex, 404, "application/json", message("Not Found"));
            return;
        }
        String repo = parts[0] + "/" + parts[1];
        String inner = parts.length > 3 ? trimSlashes(parts[3]) : "";
        Path target = resolve(repo + (inner.isEmpty() ? "" : "/" + inner));
        if (target == null || !Files.isDirectory(resolve(repo)) || !Files.exists(target)) {
            send(ex, 404, "application/json", message("Not Found"));
            return;
        }
        if (Files.isRegularFile(target)) {
            send(ex, 200, "application/json", item(base, repo, inner, target).toString());
            return;
        }
        JsonArray listing = new JsonArray();
        List<Path> children;
        try (Stream<Path> s = Files.list(target)) {
            children = s.sorted().collect(Collectors.toList());
        }
        for (Path child : children) {
            String childPath = (inner.isEmpty() ? "" : inner + "/") + child.getFileName();
            listing.add(item(base, repo, childPath, child));
        }
        send(ex, 200, "application/json", listing.toString());
    }

    private JsonObject item(String base, String repo, String path, Path file) throws IOException {
        boolean dir = Files.isDirectory(file);
        JsonObject o = new JsonObject();
        o.addProperty("name", file.getFileName().toString());
        o.addProperty("path", path);
        o.addProperty("sha", sha(dir ? path.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file)));
        o.addProperty("size", dir ? 0 : Files.size(file));
        o.addProperty("url", base + "/repos/" + repo + "/contents/" + path);
        if (dir) {
            o.add("download_url", null);
        } else {
            o.addProperty("download_url", base + "/raw/" + repo + "/" + path);
        }
        o.addProperty("type", dir ? "dir" : "file");
        return o;
    }

    /** The file or folder under the repositories, or null for a path leading out of them. */
    private Path resolve(String relative) {
        Path p = root.resolve(trimSlashes(relative)).normalize();
        return p.startsWith(root) ? p : null;
    }

    private static String trimSlashes(String s) {
        return s.replaceAll("^/+|/+$", "");
    }

    private static String sha(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
