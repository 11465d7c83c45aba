/*
 * Turns a themoviedb.org images JSON answer into product values. Gson fills the two lists of
 * MBImage, then parseImages flattens each list into one comma-joined string stored on the
 * SourceProduct.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The images answer of themoviedb.org for a movie or show: lists of posters and backdrops.
 */
public class MBImages {
    public List<MBImage> posters = new ArrayList<>();
    public List<MBImage> backdrops = new ArrayList<>();

    public static class MBImage {
        @SerializedName("file_path")
        public String filePath;
    }

    /**
     * Adds the image paths to the product as "posters" and "backdrops", each a comma-separated
     * list in the answer's order. The paths are kept as the service gives them (relative to its
     * image server). A kind without images adds no value.
     */
    public static void parseImages(String json, SourceProduct product) {
        // A key missing from the answer leaves the initialized empty list in place; addPaths also
        // accepts a null list.
        MBImages images = new Gson().fromJson(json, MBImages.class);
        addPaths(product, "posters", images.posters);
        addPaths(product, "backdrops", images.backdrops);
    }

    private static void addPaths(SourceProduct product, String key, List<MBImage> list) {
        if (list != null && !list.isEmpty()) {
            // Two posters "/a.jpg" and "/b.jpg" give "/a.jpg,/b.jpg"; an image without file_path
            // adds the text "null" to the joined string.
            product.addValue(key, list.stream().map(i -> i.filePath).collect(Collectors.joining(",")));
        }
    }
}
