/*
 * Small stand-in written for this program from its callers, not the original Universal Image
 * Loader library (whose only published build is for Android). It loads images into JavaFX
 * ImageViews.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads images from http(s) URLs, file: URIs and plain file paths. Network requests go through
 * HttpURLConnection, so the JVM proxy settings apply; up to five redirects are followed, also
 * between http and https.
 */
public class BaseImageDownloader implements ImageDownloader {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_REDIRECTS = 5;

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        switch (Scheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                return getStreamFromNetwork(imageUri);
            case FILE:
                return new BufferedInputStream(new FileInputStream(Scheme.FILE.crop(imageUri)));
            default:
                // Any other URI is opened as a file path, where the library throws
                // UnsupportedOperationException for unsupported schemes and also reads content,
                // assets and drawable URIs.
                return new BufferedInputStream(new FileInputStream(imageUri));
        }
    }

    /**
     * An HTTP error status throws IOException.
     */
    private InputStream getStreamFromNetwork(String imageUri) throws IOException {
        // Only spaces are encoded; the library percent-encodes the URL more broadly.
        URL url = new URL(imageUri.replace(" ", "%20"));
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + imageUri);
            }
            return new BufferedInputStream(connection.getInputStream());
        }
    }
}
