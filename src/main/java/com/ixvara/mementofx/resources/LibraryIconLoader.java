/*
 * Turns icon ids into JavaFX images. The two overloads for libraries read the id from either model
 * and pass it to loadIconById. loadIconById looks up the id and size in the shared cache and calls
 * createImage only on a miss. URL ids load from the network, and other ids resolve to a bundled
 * resource or the default icon.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

/**
 * Loads library, action and choice icons by icon id. An id is either "pack:file" for a bundled
 * icon under /images/libs_icons/pack/, or "url:address" for an icon picked from an online search.
 * Images are cached per id and size.
 */
public enum LibraryIconLoader {
    GET;

    private static final String BUNDLED_ICONS_PATH = "/images/libs_icons/";
    private static final String URL_PREFIX = "url:";
    /**
     * Shown when an id is empty or names no bundled file.
     */
    private static final String DEFAULT_ICON = "/images/controls/empty-image.png";

    /**
     * Entries are never removed, so each id and size pair stays in memory once it is loaded.
     */
    private final Map<String, Image> cache = new ConcurrentHashMap<>();

    public Image loadLibraryIcon(LocalLibrary library, int size) {
        return loadIconById(library.getIconId(), size);
    }

    public Image loadLibraryIcon(LibraryDescriptor3 descriptor, int size) {
        return loadIconById(descriptor.mModel.mIcon, size);
    }

    public Image loadIconById(String iconId, int size) {
        // For example, id "pack:star" at size 32 gives the key "pack:star@32". A null id gives
        // "null@32".
        String key = iconId + "@" + size;
        // computeIfAbsent makes createImage run only when the key is not already cached.
        return cache.computeIfAbsent(key, k -> createImage(iconId, size));
    }

    private Image createImage(String iconId, int size) {
        if (iconId != null && iconId.startsWith(URL_PREFIX)) {
            // Online icons load in the background, so a slow host does not block the FX thread.
            return new Image(iconId.substring(URL_PREFIX.length()), size, size, true, true, true);
        }
        // Only the first colon becomes a slash, so "pack:star.png" resolves to
        // /images/libs_icons/pack/star.png. An id with no colon, or a null id, goes straight to
        // the default icon.
        URL resource = iconId != null && iconId.contains(":") ?
                getClass().getResource(BUNDLED_ICONS_PATH + iconId.replaceFirst(":", "/")) : null;
        if (resource == null) {
            resource = getClass().getResource(DEFAULT_ICON);
        }
        // The two true arguments keep the aspect ratio within size by size and use smooth scaling.
        return new Image(resource.toExternalForm(), size, size, true, true);
    }
}
