/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Loads images from http(s) URLs, file: URIs and file paths into ImageViews on background
 * threads, scaled to the requested size. Downloads can be kept on disk and decoded images in
 * memory. When a view is asked for another image before the first one arrives, only the latest
 * request is shown.
 */
public class ImageLoader {

    private static final int THREAD_POOL_SIZE = 3;

    private static ImageLoader instance;

    private final DiskCache diskCache;
    private final ImageDownloader downloader = new BaseImageDownloader();
    private final MemoryCache memoryCache = new MemoryCache(Runtime.getRuntime().maxMemory() / 8);
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, runnable -> {
        Thread thread = new Thread(runnable, "image-loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The latest request key for each view, by view id; a finished load is shown only if its key
     * is still there.
     */
    private final Map<Integer, String> viewRequests = new HashMap<>();

    /**
     * No init(configuration) call is needed here, unlike the library, whose display methods throw
     * IllegalStateException until ImageLoader is initialised; the disk cache always lives in the
     * temporary folder.
     */
    private ImageLoader() {
        // Per-user folder in the temporary directory, since /tmp may be shared between users.
        diskCache = new DiskCache(new File(System.getProperty("java.io.tmpdir"), "image-loader-cache-" + System.getProperty("user.name")));
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public DiskCache getDiskCache() {
        return diskCache;
    }

    /**
     * Takes a JavaFX ImageView and an explicit target size; the library's plain ImageView
     * overloads take an Android view and work the size out from it.
     */
    public void displayImage(String uri, ImageView imageView, ImageSize targetSize, DisplayImageOptions options) {
        displayImage(uri, new ImageAware(imageView), targetSize, options, null);
    }

    /**
     * Loads without caching and reports a failure to the listener.
     */
    public void displayImage(String uri, ImageView imageView, ImageSize targetSize, ImageLoadingListener listener) {
        // The library's display methods with a listener but no options use the configured default
        // options rather than a fresh empty set, and also call the listener on start, completion
        // and cancellation.
        displayImage(uri, new ImageAware(imageView), targetSize, new DisplayImageOptions.Builder().build(), listener);
    }

    private void displayImage(String uri, ImageAware imageAware, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        if (uri == null || uri.isEmpty()) {
            synchronized (viewRequests) {
                viewRequests.remove(imageAware.getId());
            }
            runOnFxThread(() -> imageAware.setImageBitmap(options.getImageForEmptyUri()));
            return;
        }

        String key = uri + "_" + targetSize;
        synchronized (viewRequests) {
            viewRequests.put(imageAware.getId(), key);
        }
        Image cached = options.isCacheInMemory() ? memoryCache.get(key) : null;
        if (cached != null) {
            runOnFxThread(() -> show(imageAware, key, cached));
        } else {
            executor.execute(() -> load(uri, key, imageAware, targetSize, options, listener));
        }
    }

    private void load(String uri, String key, ImageAware imageAware, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        // Nobody waits for this image any more.
        if (imageAware.isCollected() || !isLatestRequest(imageAware, key)) {
            return;
        }
        try {
            Image image = decode(uri, targetSize, options);
            if (options.isCacheInMemory()) {
                memoryCache.put(key, image);
            }
            Platform.runLater(() -> show(imageAware, key, image));
        } catch (IOException e) {
            Platform.runLater(() -> fail(uri, imageAware, key, options, listener, new FailReason(FailReason.FailType.IO_ERROR, e)));
        } catch (DecodingException e) {
            Platform.runLater(() -> fail(uri, imageAware, key, options, listener, new FailReason(FailReason.FailType.DECODING_ERROR, e.getCause())));
        } catch (RuntimeException e) {
            Platform.runLater(() -> fail(uri, imageAware, key, options, listener, new FailReason(FailReason.FailType.UNKNOWN, e)));
        }
    }

    /**
     * Remote images are read through the disk cache when the options ask for it; local files are
     * read directly.
     */
    private Image decode(String uri, ImageSize targetSize, DisplayImageOptions options) throws IOException, DecodingException {
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
        InputStream stream;
        if (options.isCacheOnDisk() && (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS)) {
            File file = diskCache.get(uri);
            if (!file.exists() || file.length() == 0) {
                try (InputStream download = downloader.getStream(uri, null)) {
                    file = diskCache.save(uri, download);
                }
            }
            stream = new FileInputStream(file);
        } else {
            stream = downloader.getStream(uri, null);
        }

        try (InputStream in = stream) {
            // Scaling is done by JavaFX's Image constructor, keeping the ratio; the library
            // decodes through its own image decoder and image scale type, neither of which exists
            // here.
            Image image = new Image(in, targetSize.getWidth(), targetSize.getHeight(), true, true);
            if (image.isError()) {
                throw new DecodingException(image.getException());
            }
            return image;
        }
    }

    private void show(ImageAware imageAware, String key, Image image) {
        if (finishRequest(imageAware, key)) {
            imageAware.setImageBitmap(image);
        }
    }

    private void fail(String uri, ImageAware imageAware, String key, DisplayImageOptions options, ImageLoadingListener listener, FailReason failReason) {
        if (finishRequest(imageAware, key)) {
            if (options.getImageOnFail() != null) {
                imageAware.setImageBitmap(options.getImageOnFail());
            }
            if (listener != null) {
                listener.onLoadingFailed(uri, imageAware.getImageView(), failReason);
            }
        }
    }

    private boolean isLatestRequest(ImageAware imageAware, String key) {
        synchronized (viewRequests) {
            return key.equals(viewRequests.get(imageAware.getId()));
        }
    }

    /**
     * True when the view still exists and this was its latest request, which is then done.
     */
    private boolean finishRequest(ImageAware imageAware, String key) {
        synchronized (viewRequests) {
            return !imageAware.isCollected() && viewRequests.remove(imageAware.getId(), key);
        }
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    private static class DecodingException extends Exception {
        DecodingException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Decoded images by request key, least recently used dropped first once their estimated size
     * (4 bytes a pixel) passes the limit.
     */
    private static class MemoryCache {
        private final long maxBytes;
        private long bytes = 0;
        private final LinkedHashMap<String, Image> images = new LinkedHashMap<>(16, 0.75f, true);

        MemoryCache(long maxBytes) {
            this.maxBytes = maxBytes;
        }

        synchronized Image get(String key) {
            return images.get(key);
        }

        synchronized void put(String key, Image image) {
            Image old = images.put(key, image);
            if (old != null) {
                bytes -= size(old);
            }
            bytes += size(image);
            Iterator<Map.Entry<String, Image>> eldest = images.entrySet().iterator();
            while (bytes > maxBytes && eldest.hasNext()) {
                Map.Entry<String, Image> entry = eldest.next();
                if (entry.getValue() != image) {
                    bytes -= size(entry.getValue());
                    eldest.remove();
                }
            }
        }

        private static long size(Image image) {
            return (long) image.getWidth() * (long) image.getHeight() * 4;
        }
    }
}
