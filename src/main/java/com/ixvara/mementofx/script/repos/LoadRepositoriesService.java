/*
 * Gathers every script library the user can choose from, off the FX thread. createTask snapshots
 * the saved repository URLs and builds an ordered map from each Repository to its libraries. The
 * local folder comes from listLocalLibraries. The GitHub listings come from listGitHubLibraries,
 * which calls readContents for each listing URL and recurses into folders. ContentItem is the Gson
 * shape of one listing entry, and Repository and JavaScriptLibrary are what the chooser shows.
 */
package com.ixvara.mementofx.script.repos;

import com.google.api.client.http.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Lists the script libraries that can be chosen, by repository, in this order: the local
 * repository (the .js files in the "scripts" folder of the application directory), the URL group
 * (always empty here; libraries added by URL go into it), then each saved GitHub repository.
 *
 * A GitHub repository is given by the URL of its contents listing in the GitHub contents format:
 * a JSON array of items with name, path, type ("file" or "dir"), download_url and url. Folders are
 * followed through their url; every .js file is a library whose id is its download URL.
 */
public class LoadRepositoriesService extends Service<Map<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> {
    private static final Logger log = Logger.getLogger(LoadRepositoriesService.class.getName());

    private Set<String> repositoriesPaths = new HashSet<>();

    public void setRepositoriesPaths(Set<String> repositoriesPaths) {
        this.repositoriesPaths = repositoriesPaths;
    }

    @Override
    protected Task<Map<Repository, List<JavaScriptLibrary>>> createTask() {
        // A copy, so a later change to the set does not touch a running task. Because it is a
        // HashSet, GitHub repositories come out in no fixed order.
        final Set<String> paths = new HashSet<>(repositoriesPaths);
        return new Task<Map<Repository, List<JavaScriptLibrary>>>() {
            @Override
            protected Map<Repository, List<JavaScriptLibrary>> call() {
                // LinkedHashMap keeps the insertion order: local, then URL, then GitHub.
                // Repository has no equals or hashCode, so every key is a distinct entry.
                Map<Repository, List<JavaScriptLibrary>> repositories = new LinkedHashMap<>();
                File localDir = new File(SystemUtils.getAppDir(), "scripts");
                repositories.put(new Repository(CommonStrings.getString("script.js_libraries.local"), localDir.getPath(), false, "/images/toolbar/Folder-16.png"),
                        listLocalLibraries(localDir));
                // The URL group always starts with an empty list and an empty path.
                repositories.put(new Repository(CommonStrings.getString("script.js_libraries.url"), "", false, "/images/toolbar/link-16.png"),
                        new ArrayList<>());
                for (String path : paths) {
                    List<JavaScriptLibrary> libraries;
                    try {
                        // A failure in one repository does not stop the others from loading.
                        libraries = listGitHubLibraries(path);
                    } catch (IOException e) {
                        // The repository still shows, empty, so it can be deleted.
                        log.log(Level.WARNING, "Can't load script repository " + path, e);
                        libraries = new ArrayList<>();
                    }
                    repositories.put(new Repository(path, path, true, "/images/toolbar/Folder-16.png"), libraries);
                }
                return repositories;
            }
        };
    }

    /**
     * Sorted by file name; a missing folder gives none.
     */
    private static List<JavaScriptLibrary> listLocalLibraries(File dir) {
        // listFiles returns null when the folder is missing, is not a folder, or cannot be read.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".js"));
        if (files == null) {
            return new ArrayList<>();
        }
        // The id is the absolute path, which ScriptDownloader.load reads as a local file, and the
        // title is the bare file name.
        return Arrays.stream(files)
                .sorted(Comparator.comparing(File::getName))
                .map(f -> new JavaScriptLibrary(f.getAbsolutePath(), f.getName()))
                .collect(Collectors.toList());
    }

    /**
     * The .js files of the listing at url and of its folders, in listing order; the title of each
     * is its path in the repository.
     */
    static List<JavaScriptLibrary> listGitHubLibraries(String url) throws IOException {
        List<JavaScriptLibrary> libraries = new ArrayList<>();
        for (ContentItem item : readContents(url)) {
            // Each folder costs one more request, to the folder's own listing URL.
            if ("dir".equals(item.type)) {
                libraries.addAll(listGitHubLibraries(item.url));
            } else if ("file".equals(item.type) && item.name.endsWith(".js")) {
                // The id is the raw download URL, so ScriptDownloader caches and loads it like any
                // other URL library.
                libraries.add(new JavaScriptLibrary(item.downloadUrl, item.path));
            }
        }
        return libraries;
    }

    private static List<ContentItem> readContents(String url) throws IOException {
        HttpResponse response = HttpClientHelper.get(url);
        try {
            if (!response.isSuccessStatusCode()) {
                throw new IOException(url + ": " + response.getStatusCode() + " " + response.getStatusMessage());
            }
            // An empty body parses to null and gives an empty list. A JSON object, such as an
            // error reply, fails to parse as an array and is turned into an IOException below.
            ContentItem[] items = new Gson().fromJson(response.parseAsString(), ContentItem[].class);
            return items != null ? Arrays.asList(items) : Collections.emptyList();
        } catch (JsonParseException e) {
            throw new IOException(url + " is not a repository contents listing", e);
        } finally {
            // The response is disconnected in finally, on every path.
            response.disconnect();
        }
    }

    /**
     * The field names match the listing's JSON keys, except for download_url, which is mapped
     * through the annotation.
     */
    private static class ContentItem {
        String name;
        String path;
        String type;
        String url;
        @SerializedName("download_url")
        String downloadUrl;
    }

    /**
     * The constructor is package-private, so only the services in this package create
     * repositories.
     */
    public static class Repository implements ITitledObject {
        private final String title;
        private final String path;
        private final boolean github;
        private final String icon;

        Repository(String title, String path, boolean github, String icon) {
            this.title = title;
            this.path = path;
            this.github = github;
            this.icon = icon;
        }

        @Override
        public String getTitle() {
            return title;
        }

        /**
         * What is saved for a GitHub repository: the URL of its contents listing.
         */
        public String getPath() {
            return path;
        }

        public boolean isGithub() {
            return github;
        }

        /**
         * Image resource path of the repository icon.
         */
        public String getIcon() {
            return icon;
        }
    }

    /**
     * A library to choose. The id is what scripts store: a URL or a local file path.
     */
    public static class JavaScriptLibrary implements ITitledObject {
        /**
         * The id is either a download URL or an absolute local path, and ScriptDownloader tells
         * the two apart by the "http" prefix.
         */
        private final String id;
        private final String title;

        public JavaScriptLibrary(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
