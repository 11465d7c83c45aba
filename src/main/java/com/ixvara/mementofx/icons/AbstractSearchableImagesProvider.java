/*
 * Base for online icon sources: search returns one page of results starting at the given offset,
 * or throws IOException.
 */
package com.ixvara.mementofx.icons;

import java.io.IOException;

/**
 * A source of icons that can be searched online. Results are paged by offset.
 */
public abstract class AbstractSearchableImagesProvider {

    public abstract ImagesResult search(String query, int offset) throws IOException;
}
