/*
 * Stores a library's report templates as one JSON array in a file under a per-library directory.
 * It keeps a cache of the favorite templates for each library. save writes the file, reloads that
 * library's favorites and posts a ChangeReportsEvent. load rebuilds templates through
 * ReportTemplateBase.fromJson and skips entries that fail. optionMenuButtons reads the cached
 * favorites to choose between a plain print button and a menu with one item per favorite report.
 */
package com.ixvara.mementofx.reports;

import com.google.api.client.util.Base64;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.ReportsDialog;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class ReportTemplatesStorage {
    private static final Logger log = Logger.getLogger(ReportTemplatesStorage.class.getName());

    /**
     * Keyed by library UUID, each value is that library's favorite templates in file order. It is
     * filled on first use and refreshed by save.
     */
    static LoadingCache<String, List<ReportTemplateBase>> favoritesCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, List<ReportTemplateBase>>() {
                @Override
                public List<ReportTemplateBase> load(String uuid) throws Exception {
                    return new ReportTemplatesStorage(uuid)
                            .load()
                            .stream()
                            .filter(ReportTemplateBase::isFavorites)
                            .collect(Collectors.toList());
                }
            });

    private String libraryUUID;

    public ReportTemplatesStorage(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    public void save(List<ReportTemplateBase> templates) {
        try {
            // Templates are written in list order, which is the order load returns and isEquals
            // compares.
            String jsonStr = new JSONArray(templates.stream().map(ReportTemplateBase::toJson)
                    .collect(Collectors.toList())).toString();

            File reportDir = getReportRootDir();
            if (!reportDir.exists()) {
                // The per-library directory is created on first save so that the write below can
                // create the file.
                reportDir.mkdirs();
            }
            File reportsFile = getReportsFile(reportDir);
            FileUtils.write(reportsFile, jsonStr);
            // Refreshing after the write makes the next listFavoriteReports call reflect the saved
            // favorites.
            favoritesCache.refresh(libraryUUID);
            // The event carries the library UUID, so listeners can tell which library's reports
            // changed.
            MementoApp.postEvent(new ChangeReportsEvent(libraryUUID));
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save report templates", e);
        }
    }

    public List<ReportTemplateBase> load() {
        File file = getReportsFile(getReportRootDir());
        // A library that has never saved templates gets an empty list rather than an error.
        if (!file.exists()) return Collections.emptyList();

        try {
            // Unreadable files return an empty list through the IOException branch; JSON parse
            // errors are not caught here.
            JSONArray jsonArray = new JSONArray(FileUtils.readFileToString(file));
            List<ReportTemplateBase> templates = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    templates.add(ReportTemplateBase.fromJson(jsonArray.getJSONObject(i)));
                }
                catch (Exception e) {
                    log.log(Level.WARNING, "Can't create report template instance", e);
                }
            }
            return templates;
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't load report templates", e);
            return Collections.emptyList();
        }
    }

    public ReportTemplateBase loadById(String id) {
        // This reloads the file on every call, returns null when no template has the id, and needs
        // a non-null id.
        return load().stream().filter(t -> id.equals(t.getId())).findFirst().orElse(null);
    }

    @NotNull
    public File getReportsFile(File reportDir) {
        return new File(reportDir, "reports.json");
    }

    @NotNull
    public File getReportRootDir() {
        // The directory name is the URL-safe Base64 of the UUID's bytes in the platform charset;
        // for example, "ab" would become "YWI".
        return new File(SystemUtils.getAppDir() + "/reports/" + Base64.encodeBase64URLSafeString(libraryUUID.getBytes()));
    }

    public static List<ReportTemplateBase> listFavoriteReports(String libraryUUID) {
        // getUnchecked wraps any exception thrown by the loader in an unchecked exception.
        return favoritesCache.getUnchecked(libraryUUID);
    }

    public static void optionMenuButtons(LocalLibrary library, List<Entry> entries,
                                       Button printButton, MenuButton printMenuButton) {
        List<ReportTemplateBase> favReports = listFavoriteReports(library.getUuid());
        // With at least one favorite, the plain button is hidden and the menu button lists the
        // favorites; otherwise the plain button opens the reports dialog.
        if (favReports.size() > 0) {
            printButton.setVisible(false);
            // Clearing first makes repeated calls rebuild the menu instead of appending duplicate
            // items.
            printMenuButton.getItems().clear();

            favReports.forEach(t -> {
                MenuItem menuItem = new MenuItem(t.getTitle());
                menuItem.setOnAction(event -> ReportGenerator.generateReport(library, t, entries));
                printMenuButton.getItems().add(menuItem);
            });

            // The separator and the edit item always follow the favorites at the end of the menu.
            printMenuButton.getItems().add(new SeparatorMenuItem());

            MenuItem editReportMenuItem = new MenuItem(CommonStrings.getString("report.edit"));
            editReportMenuItem.setOnAction(event -> new ReportsDialog(library, entries).showAndWait());
            printMenuButton.getItems().add(editReportMenuItem);
        }
        else {
            printButton.setVisible(true);
            printButton.setOnAction(event -> new ReportsDialog(library, entries).showAndWait());
        }
    }

    /**
     * A lightweight id, title and concrete class of a stored template, for listing templates
     * without handing out the template objects.
     */
    public static class ReportTemplateRef implements ITitledObject {
        private String id;
        private String title;
        private Class<?> reportClass;

        public ReportTemplateRef(String id, String title, Class<?> reportClass) {
            this.id = id;
            this.title = title;
            this.reportClass = reportClass;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public Class<?> getReportClass() {
            return reportClass;
        }
    }

    public List<ReportTemplateRef> loadRefs() {
        // Each ref records the concrete subclass, such as JasperReportTemplate, of the loaded
        // template.
        return load().stream().map(t -> new ReportTemplateRef(t.getId(), t.getTitle(), t.getClass()))
                .collect(Collectors.toList());
    }

    public boolean isEquals(List<ReportTemplateBase> reports) {
        List<ReportTemplateBase> savedReports = load();
        // The comparison is positional: the same templates in a different order, or with any
        // differing JSON field, count as not equal.
        if (reports.size() != savedReports.size()) return false;
        for (int i = 0; i < reports.size(); i++) {
            if (!reports.get(i).toJson().toString().equals(savedReports.get(i).toJson().toString()))
                return false;
        }
        return true;
    }
}
