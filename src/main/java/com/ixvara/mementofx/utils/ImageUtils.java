/*
 * Loads an image for a URL, reading the disk cache copy when one exists and fetching from the URL
 * otherwise.
 */
package com.ixvara.mementofx.utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtils {

    public static Image loadCached(String url) {
        File imageFile = ImageLoader.getInstance().getDiskCache().get(url);
        // A missing or zero-length cache file is ignored, and the original URL is fetched instead.
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            url = ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath());
        }

        try (InputStream stream = new BaseImageDownloader().getStream(url, null)) {
            return ImageIO.read(stream);
        } catch (IOException e) {
            // изображение недоступно
        }
        // Reached after an IOException, so an unreachable image yields null rather than an
        // exception.
        return null;
    }

}
