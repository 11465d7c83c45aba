package com.ixvara.mementofx.autofill.themoviedb;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.themoviedb.model.MBImages;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;

public abstract class TheMovieDBSourceBase extends DesktopAutoFillSourceBase {
    public static final String API_KEY = "YOUR_TMDB_API_KEY";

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
        // getType() supplies the search path segment; only the query text is URL-encoded, the
        // language code is passed as is.
        return "http://api.themoviedb.org/3/search/"+getType()+"?"+
                "query="+ URIUtils.encodeURLSafe(query)+"&api_key="+API_KEY+
                "&language="+executionContext.lang;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        // Two requests are made: details with credits and videos appended, then images. A failed
        // details response is skipped silently and the images request still runs.
        String query = "http://api.themoviedb.org/3/"+getType()+"/"+product.getId()+
                "?&api_key="+API_KEY+
                "&append_to_response=credits,videos"+
                "&language="+executionContext.lang;
        HttpResponse httpResponse = HttpClientHelper.get(query);
        if(httpResponse.isSuccessStatusCode()){
            String strResult = httpResponse.parseAsString();
            parseExtraResult(strResult, product);
        }

        // The trailing "null" also admits images that carry no language tag.
        query = "http://api.themoviedb.org/3/"+getType()+"/"+product.getId()+
                "/images?&api_key="+API_KEY+"&include_image_language="+executionContext.lang+",null";
        httpResponse = HttpClientHelper.get(query);
        // Only an exact 200 is accepted here, a narrower check than the success-range test used
        // for details.
        if(httpResponse.getStatusCode() == 200){
            String strResult = httpResponse.parseAsString();
            MBImages.parseImages(strResult, product);
        }
    }

    protected abstract void parseExtraResult(String result, SourceProduct product);

    @Override
    public boolean isHaveExtraRequest(Object selectedItem) {
        return true;
    }

    protected abstract String getType();

    @Override
    public boolean isSupportLangOption() {
        return true;
    }

    @Override
    public String[] listLanguages() {
        // Codes offered to the user; the chosen one is sent as the language parameter in every
        // query above.
        return new String[]{"am", "bg", "ca", "zh-HK", "zh-CN", "zh-TW", "hr", "cs", "da", "nl", "en-AU", "en-GB", "en-US", "et", "fi", "fr-CA", "fr-FR", "de", "el", "hi", "hu", "it", "ja", "ko", "lv", "lt", "ms", "no", "pl", "pt-BR", "pt-PT", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "th", "tr", "uk"};
    }
}
