/*
 * Resolves a library from a URL in two server calls. The URL is encoded into the uri parameter of
 * a get_lib_uuid GET request, and the response body is taken as the library UUID. That UUID is
 * then passed to getRights to obtain the descriptor. setUrl must be called before the service
 * starts, and it returns this so it can be chained with start or restart. A non-success status
 * fails the task with an HttpResponseException carrying the code and message.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.HttpResponseException;

public class FindLibraryByURLService extends Service<LibraryDescriptor3> {

    private String url;

    public FindLibraryByURLService setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    protected Task<LibraryDescriptor3> createTask() {
        return new Task<LibraryDescriptor3>() {
            @Override
            protected LibraryDescriptor3 call() throws Exception {
                OkHttpClient client = HttpClientHelper.okClient;

                Request request = new Request.Builder().url(MementoAPI.GET.getMementoServerUrl() +
                        "/get_lib_uuid?uri=" + URIUtils.encodeURLSafe(url)).build();
                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    // The whole body text is used as the UUID exactly as received, with no
                    // trimming.
                    String libUUID = response.body().string();
                    return MementoAPI.GET.getRights(libUUID).getDescriptor();
                }
                throw new HttpResponseException(response.code(), response.message());
            }
        };
    }
}
