/*
 * Opens, repairs and escapes URIs: openURI runs toURI on a background thread and chooses mail or
 * browse by scheme, while the encode and decode helpers handle single query values and paths.
 */
package com.ixvara.mementofx.utils;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URIUtils {

    private static final Logger log = Logger.getLogger(URIUtils.class.getName());

    /**
     * Hands the URI (web page, mailto:, tel:) to the desktop's default handler. This runs on its
     * own thread, because the desktop call can block; a failure is only logged.
     */
    public static void openURI(String uri) {
        Thread thread = new Thread(() -> {
            try {
                URI target = toURI(uri);
                // Only mailto with MAIL support goes to the mail client; every other scheme, tel:
                // included, goes to browse.
                if ("mailto".equalsIgnoreCase(target.getScheme()) && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                    Desktop.getDesktop().mail(target);
                } else {
                    Desktop.getDesktop().browse(target);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't open " + uri, e);
            }
        }, "open-uri");
        // A daemon thread does not keep the JVM running if the program exits while the desktop
        // call blocks.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Text typed by users, such as "tel:+1 555 0100", is not always a valid URI; characters a URI
     * does not allow are then quoted.
     */
    private static URI toURI(String uri) throws URISyntaxException {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            // Traced: "tel:+1 555 0100" fails on the space; colon = 3, scheme "tel", part "+1 555
            // 0100", and the three-argument constructor quotes it to tel:+1%20555%200100.
            int colon = uri.indexOf(':');
            // Without a scheme before the colon there is nothing to split, so the original error
            // is thrown.
            if (colon <= 0) {
                throw e;
            }
            int hash = uri.indexOf('#', colon);
            String ssp = hash < 0 ? uri.substring(colon + 1) : uri.substring(colon + 1, hash);
            String fragment = hash < 0 ? null : uri.substring(hash + 1);
            return new URI(uri.substring(0, colon), ssp, fragment);
        }
    }

    /**
     * Encodes a value for use inside a URL query (UTF-8, spaces as '+').
     */
    public static String encodeURLSafe(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Turns %XX escapes back into characters (UTF-8). A '+' is kept as it is, since file paths
     * may contain it literally.
     */
    public static String decodeURLSafe(String value) {
        // Each '+' becomes %2B and decodes back to '+', e.g. "a+b%20c" becomes "a+b c".
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
