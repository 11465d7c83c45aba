/*
 * Value object for one page of image search results: the items on the page and the number of all
 * matches. The total can be larger than the page, so a caller searches again with a higher offset
 * to get more.
 */
package com.ixvara.mementofx.icons;

import java.util.List;

/**
 * One page of an online image search, with the number of all matches.
 */
public class ImagesResult {

    /**
     * A found image: a small preview address and the address of the image to use.
     */
    public static class ImageItem {
        public final String preview;
        public final String download;

        public ImageItem(String preview, String download) {
            this.preview = preview;
            this.download = download;
        }
    }

    private final List<ImageItem> images;
    private final int total;

    public ImagesResult(List<ImageItem> images, int total) {
        // The list is kept as passed, not copied.
        this.images = images;
        this.total = total;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public int getTotal() {
        return total;
    }
}
