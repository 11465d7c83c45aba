/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.cache.disc;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloaded images, one file per image URI, named by the MD5 of the URI. The cache has no size
 * limit.
 */
public class DiskCache {

    private final File directory;
    private final Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    /**
     * Unlike Universal Image Loader, where DiskCache is an interface with configurable limits,
     * this is a concrete class, and save returns the file and takes no copy listener.
     */
    public DiskCache(File directory) {
        this.directory = directory;
    }

    /**
     * The cache folder, created if needed.
     */
    public File getDirectory() {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * The cache file for the URI; it exists only when the image has been downloaded.
     */
    public File get(String imageUri) {
        return new File(directory, fileNameGenerator.generate(imageUri));
    }

    /**
     * Writes the stream to the URI's cache file. The data goes to a temporary file first, so a
     * failed download never leaves a partial cache file.
     */
    public File save(String imageUri, InputStream stream) throws IOException {
        File file = get(imageUri);
        File tmp = File.createTempFile(file.getName(), ".tmp", getDirectory());
        try {
            Files.copy(stream, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
        return file;
    }
}
