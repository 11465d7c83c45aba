/*
 * Builds themoviedb.org request URLs for autofill sources whose subclasses supply the resource
 * type and parse the details. Base addresses and the key come from a system property first, then
 * the app property of the same name, then the built-in default. A search goes through
 * `getQueryURL`. After a pick, `executeExtraRequest` makes two GETs, one for details with credits
 * and videos and one for images. It hands each successful body to the subclass parser and to
 * `MBImages` in turn.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.themoviedb.model.MBImages;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public abstract class TheMovieDBSourceBase extends DesktopAutoFillSourceBase {
    public static final String API_KEY = "YOUR_TMDB_API_KEY";

    /**
     * App properties, or system properties of the same name, naming another address of the
     * service and of its images (e.g. the stand-in in stubs/web-services) and its key; unset, the
     * service's own addresses and API_KEY.
     */
    private static final String URL_SETTING = "themoviedb_url";
    private static final String IMAGE_URL_SETTING = "themoviedb_image_url";
    private static final String KEY_SETTING = "themoviedb_api_key";

    /**
     * `MementoApp.app` must already be set, since its properties are read on every call even when
     * the system property exists.
     */
    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, MementoApp.app.getProperties().getProperty(name, defaultValue));
    }

    /** Base of the API calls, ending with "/3/". */
    protected static String apiUrl() {
        return StringUtils.removeEnd(setting(URL_SETTING, "http://api.themoviedb.org"), "/") + "/3/";
    }

    protected static String apiKey() {
        return setting(KEY_SETTING, API_KEY);
    }

    /** Address of an image path of the service in the given size ("w92", "w500", "original"). */
    public static String imageUrl(String size, String path) {
        // The path is appended as is, so it must carry its own leading slash: "w92" and "/a.jpg"
        // give ".../t/p/w92/a.jpg".
        return StringUtils.removeEnd(setting(IMAGE_URL_SETTING, "http://image.tmdb.org/t/p/"), "/") + "/" + size + path;
    }

    @Override
    public String getTitle() {
        return "themoviedb.org";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public String getEmptyProductIconImageId() {
        return null;
    }

    @Override
    protected String getQueryURL(String query, String appId, SourceExecutionContext executionContext) {
        // Only the query is URL-encoded; the key and language go in raw.
        return apiUrl()+"search/"+getType()+"?"+
                "query="+ URIUtils.encodeURLSafe(query)+"&api_key="+apiKey()+
                "&language="+executionContext.lang;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        // A failed detail request is skipped silently, and the images request below still runs.
        String query = apiUrl()+getType()+"/"+product.getId()+
                "?&api_key="+apiKey()+
                "&append_to_response=credits,videos"+
                "&language="+executionContext.lang;
        HttpResponse httpResponse = HttpClientHelper.get(query);
        if(httpResponse.isSuccessStatusCode()){
            String strResult = httpResponse.parseAsString();
            parseExtraResult(strResult, product);
        }

        query = apiUrl()+getType()+"/"+product.getId()+
                "/images?&api_key="+apiKey()+"&include_image_language="+executionContext.lang+",null";
        httpResponse = HttpClientHelper.get(query);
        if(httpResponse.getStatusCode() == 200){
            String strResult = httpResponse.parseAsString();
            MBImages.parseImages(strResult, product);
        }
    }

    /**
     * Called only when the detail request returned a success status.
     */
    protected abstract void parseExtraResult(String result, SourceProduct product);

    @Override
    public boolean isHaveExtraRequest(Object selectedItem) {
        return true;
    }

    /**
     * Path segment placed after "search/" and before "/" plus the id in every request.
     */
    protected abstract String getType();

    @Override
    public boolean isSupportLangOption() {
        return true;
    }

    @Override
    public String[] listLanguages() {
        return new String[]{"am", "bg", "ca", "zh-HK", "zh-CN", "zh-TW", "hr", "cs", "da", "nl", "en-AU", "en-GB", "en-US", "et", "fi", "fr-CA", "fr-FR", "de", "el", "hi", "hu", "it", "ja", "ko", "lv", "lt", "ms", "no", "pl", "pt-BR", "pt-PT", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "th", "tr", "uk"};
    }
}
