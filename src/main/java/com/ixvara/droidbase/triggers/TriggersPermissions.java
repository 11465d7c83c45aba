/*
 * Records the permissions granted to library scripts and compares grants. fromJson turns a stored
 * JSON string into an object, and isRequiredAdditionPermission checks whether a script's required
 * set goes beyond what this grant allows. Library access is either an all-libraries flag or a list
 * of UUIDs, with titles kept alongside for display.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What library scripts may do: read or write files, use the network, and reach other libraries
 * (all of them, or the listed ones). Serialized with Gson, so field names are the stored JSON keys.
 */
public class TriggersPermissions {
    private boolean fileRead;
    private boolean fileWrite;
    private boolean network;
    /**
     * When true, every library is allowed and librariesIds is not consulted in the comparison.
     */
    private boolean libraries;
    private List<String> librariesIds = new ArrayList<>();
    /**
     * Library UUID to title, kept so the titles can be shown without the libraries at hand.
     */
    private Map<String, String> librariesTitles = new LinkedHashMap<>();

    public boolean isFileRead() {
        return fileRead;
    }

    public void setFileRead(boolean fileRead) {
        this.fileRead = fileRead;
    }

    public boolean isFileWrite() {
        return fileWrite;
    }

    public void setFileWrite(boolean fileWrite) {
        this.fileWrite = fileWrite;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public boolean isLibraries() {
        return libraries;
    }

    public List<String> getLibrariesIds() {
        return librariesIds;
    }

    public Map<String, String> getLibrariesTitles() {
        return librariesTitles;
    }

    /**
     * True when the required permissions ask for anything this grant does not give. A library
     * listed in required is covered by an all-libraries grant or by the same UUID in this grant.
     */
    public boolean isRequiredAdditionPermission(TriggersPermissions required) {
        if (required.fileRead && !fileRead) return true;
        if (required.fileWrite && !fileWrite) return true;
        if (required.network && !network) return true;
        // The file and network checks have passed by this point, so an all-libraries grant covers
        // any library request.
        if (libraries) return false;
        // With this grant listing x and y, a requirement of x alone gives false, and a requirement
        // of all libraries or of z gives true. An empty required list is always contained.
        return required.libraries || !librariesIds.containsAll(required.librariesIds);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Empty input gives a grant of nothing.
     */
    public static TriggersPermissions fromJson(String json) {
        return CommonUtils.isEmpty(json) ? new TriggersPermissions() : new Gson().fromJson(json, TriggersPermissions.class);
    }
}
