/*
 * Provides the source text of script libraries. load reads a local file, or reads a cached copy of
 * a URL and downloads it first when the copy is missing. download always fetches and overwrites
 * the copy. refresh is download with the error logged instead of thrown. getLocalCopy maps every
 * URL to one fixed file under scripts_cache.
 */
package com.ixvara.mementofx.script;

import com.google.api.client.http.HttpResponse;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Script libraries by id. An id starting with "http" is a URL whose text is kept in a local copy,
 * downloaded on first use or on refresh; any other id is a local file path.
 */
public class ScriptDownloader {
    private static final Logger log = Logger.getLogger(ScriptDownloader.class.getName());

    /**
     * The text of the library.
     */
    public String load(String lib) throws IOException {
        // The "http" prefix also matches "https" URLs.
        if (lib.startsWith("http")) {
            File copy = getLocalCopy(lib);
            // A copy that already exists is used as it is, however old, until download or refresh
            // replaces it.
            if (!copy.exists()) {
                download(lib);
            }
            return FileUtils.readFileToString(copy, StandardCharsets.UTF_8);
        }
        // A relative path resolves against the process working directory. A missing file makes
        // FileUtils throw IOException.
        return FileUtils.readFileToString(new File(lib), StandardCharsets.UTF_8);
    }

    /**
     * Downloads the URL into its local copy, replacing an older one. A status other than success
     * throws and keeps the old copy.
     */
    public void download(String url) throws IOException {
        HttpResponse response = HttpClientHelper.get(url);
        try {
            // The exception message carries the URL and the HTTP status, for example "…: 404 Not
            // Found".
            if (!response.isSuccessStatusCode()) {
                throw new IOException(url + ": " + response.getStatusCode() + " " + response.getStatusMessage());
            }
            // Commons IO creates the missing scripts_cache folder when it writes the file.
            FileUtils.writeStringToFile(getLocalCopy(url), response.parseAsString(), StandardCharsets.UTF_8);
        } finally {
            // The response is disconnected in finally, so this happens on success, on a bad status
            // and when parsing fails.
            response.disconnect();
        }
    }

    /**
     * Downloads the URL again; a failure is logged and keeps the old copy.
     */
    public void refresh(String url) {
        try {
            download(url);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't refresh script library " + url, e);
        }
    }

    /**
     * Named by a name-based UUID of the URL, so each URL has one fixed file whatever its length.
     */
    private File getLocalCopy(String url) {
        // UUID.nameUUIDFromBytes is deterministic, so the same URL always maps to the same file.
        return new File(new File(SystemUtils.getAppDir(), "scripts_cache"),
                UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".js");
    }
}
