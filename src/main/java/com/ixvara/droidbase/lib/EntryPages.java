/*
 * Models the pages of an entry card and stores them as JSON through a shared Gson. fromJson and
 * toJsonString convert, addPage and createDefaultPage build the list, and the lookups pick a page.
 * setDefaultPage leaves at most one page flagged default, and getDefaultPage falls back to the
 * first page when none is flagged. getPageForMasterLibrary sends a master library to the first
 * page that lists it, otherwise to that default page.
 */
package com.ixvara.droidbase.lib;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an entry card: each page lists the numbers of the fields it shows and the master
 * libraries whose related entries it shows. Kept as JSON in the library options.
 */
public class EntryPages {
    /**
     * One Gson instance serves all calls; Gson instances can be shared across threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Page order is list order, and that order decides the first-page fallbacks below.
     */
    private List<EntryPage> _pages = new ArrayList<>();

    public static class EntryPage implements ITitledObject {
        public String _title;
        public List<Integer> _fieldIndexes = new ArrayList<>();
        /**
         * Master libraries whose related entries are shown on this page.
         */
        public List<String> _masterLibraries = new ArrayList<>();
        /**
         * Master libraries of this page whose related entries are not shown.
         */
        public List<String> _invisibleMasterLibraries = new ArrayList<>();
        /**
         * Master libraries of this page whose aggregations are not shown.
         */
        public List<String> _hideAggrMasterLibraries = new ArrayList<>();
        /**
         * Read through isDefault; setDefaultPage clears it on every other page.
         */
        public boolean _default;

        @Override
        public String getTitle() {
            return _title;
        }

        public boolean isDefault() {
            return _default;
        }

        public void addMasterLibrary(String libUUID) {
            _masterLibraries.add(libUUID);
        }

        public void removeMasterLibrary(String libUUID) {
            // List.remove drops only the first equal UUID, so a UUID added twice stays listed
            // once.
            _masterLibraries.remove(libUUID);
        }
    }

    /**
     * Null or empty JSON gives no pages.
     */
    public static EntryPages fromJson(String json) {
        return CommonUtils.isEmpty(json) ? new EntryPages() : gson.fromJson(json, EntryPages.class);
    }

    public String toJsonString() {
        return gson.toJson(this);
    }

    /**
     * The default page showing the given fields.
     */
    public static EntryPage createDefaultPage(List<Integer> fieldNumbers) {
        EntryPage page = new EntryPage();
        page._title = CommonStrings.getString("page.title.default");
        page._fieldIndexes.addAll(fieldNumbers);
        page._default = true;
        return page;
    }

    public List<EntryPage> getPages() {
        return _pages;
    }

    public void addPage(EntryPage page) {
        _pages.add(page);
    }

    /**
     * True with at most one page.
     */
    public boolean isSinglePage() {
        return _pages.size() <= 1;
    }

    /**
     * The page marked default, else the first page; null without pages.
     */
    public EntryPage getDefaultPage() {
        // If two pages carry the flag, the earlier one wins. The orElse argument is computed even
        // when a flagged page is found.
        return _pages.stream().filter(EntryPage::isDefault).findFirst()
                .orElse(_pages.isEmpty() ? null : _pages.get(0));
    }

    /**
     * Makes the page the only default one among these pages.
     */
    public void setDefaultPage(EntryPage page) {
        // Compares by identity, so a page that is not in the list clears every flag, and
        // getDefaultPage then falls back to the first page.
        _pages.forEach(p -> p._default = p == page);
    }

    /**
     * The page showing the master library's related entries; a library no page lists goes on the
     * default page. Null without pages.
     */
    public EntryPage getPageForMasterLibrary(String libUUID) {
        // With pages [A listing lib1, B default], lib1 gives A and lib2 gives B; getDefaultPage
        // runs on every call because orElse evaluates its argument eagerly.
        return _pages.stream().filter(p -> p._masterLibraries.contains(libUUID)).findFirst()
                .orElse(getDefaultPage());
    }
}
