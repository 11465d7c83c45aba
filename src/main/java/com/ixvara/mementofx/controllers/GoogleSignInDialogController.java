/*
 * Runs an OAuth authorization-code sign-in inside a JavaFX WebView and hands the resulting tokens
 * and user profile to a caller-supplied consumer. init0 builds the authorization URL from the
 * helper's flow, puts a listener on the WebView location, and then loads that URL. When the page
 * navigates to the redirect URI, the listener pulls out the code parameter, exchanges it for
 * tokens, stores a credential, and fetches user info with it. It then wraps the id token, refresh
 * token and profile in a GoogleSignInCredential. The webView field must be set before init0 is
 * called, and a failure at either stage is logged without calling the consumer.
 */
package com.ixvara.mementofx.controllers;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfoplus;
import com.ixvara.mementofx.google.GoogleSignInHelper;

import java.net.URLDecoder;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.scene.web.WebView;

import org.jetbrains.annotations.NotNull;

public class GoogleSignInDialogController{
    private static final Logger log = Logger.getLogger(GoogleSignInDialogController.class.getName());

    public WebView webView;

    /**
     * Value passed to the consumer: the three fields are set once in the constructor and are only
     * read through getters.
     */
    public static class GoogleSignInCredential {
        private String refreshToken;
        private String idToken;
        private Userinfoplus userInfo;

        public GoogleSignInCredential(String idToken, String refreshToken, Userinfoplus userInfo) {
            this.idToken = idToken;
            this.refreshToken = refreshToken;
            this.userInfo = userInfo;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getIdToken() { return idToken; }
        public Userinfoplus getUserInfo() {
            return userInfo;
        }
    }


    /**
     * The consumer is called from the location listener, once for each navigation that reaches the
     * redirect URI and completes the exchange.
     */
    public void init0(Consumer<GoogleSignInCredential> credentialConsumer) {

        try {
        NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        GoogleAuthorizationCodeFlow flow = GoogleSignInHelper.createAuthFlow();


        // The token request below sends the same redirect URI, because OAuth requires it to match
        // the one used in this authorization request.
        AuthorizationCodeRequestUrl authorizationUrl = flow.newAuthorizationUrl().setRedirectUri(GoogleSignInHelper.getRedirectUri());
        // The browser is redirected to the loopback address with the auth code in the query string
        webView.getEngine().locationProperty().addListener(
                (ChangeListener<String>) (observable, oldLocation, newLocation) -> {
            // The prefix match lets the redirect URI match with its query string appended, and a
            // null location is skipped.
            if (newLocation != null && newLocation.startsWith(GoogleSignInHelper.getRedirectUri())) {
                // The extracted value is still percent-encoded and is decoded when passed to the
                // token request.
                String code = extractToken("code", newLocation);

                try {
                    GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(
                            httpTransport,GsonFactory.getDefaultInstance(),
                            GoogleSignInHelper.getTokenServerUrl(),
                            "YOUR_GOOGLE_CLIENT_ID",
                            "YOUR_GOOGLE_CLIENT_SECRET",
                            URLDecoder.decode(code, "UTF-8"),
                            GoogleSignInHelper.getRedirectUri())
                            .execute();


                    // The credential is stored under the fixed user id "user", and the returned
                    // Credential authorizes the userinfo request below.
                    Credential credentials = flow.createAndStoreCredential(response, "user");

                    Oauth2 oauth2 = new Oauth2.Builder(httpTransport, GsonFactory.getDefaultInstance(), credentials)
                            .setApplicationName("Memento Database/1.3.0")
                            .setRootUrl(GoogleSignInHelper.getUserinfoRootUrl())
                            .build();
                    Userinfoplus userinfo = oauth2.userinfo().get().execute();
                    System.out.println(userinfo.toPrettyString());

                    credentialConsumer.accept(new GoogleSignInCredential(response.getIdToken(), response.getRefreshToken(), userinfo));
                }catch (Exception e) {
                    log.log(Level.SEVERE, "Can't obtain google token from auth code", e);
                }
            }
        });

        // The listener is registered before the page loads, so the redirect navigation cannot
        // happen before it is watched.
        webView.getEngine().load(authorizationUrl.build());
        } catch (Exception e) {
            log.log(Level.SEVERE, "Can't obtain google sign in credential", e);
        }
    }


    /**
     * Takes the text between "attrName=" and the next '&' or the end of the URL, and expects the
     * parameter to be present; for "redirect?code=ab%2F&scope=x" and "code" it returns "ab%2F",
     * and for "redirect?code=xy" it returns "xy".
     */
    @NotNull
    private String extractToken(final String attrName, final String newLocation) {
        int beginIndex = newLocation.indexOf(attrName+"=");
        int endIndex = newLocation.indexOf("&", beginIndex + attrName.length() + 1);
        if (endIndex == -1) {
            endIndex = newLocation.length();
        }
        return newLocation.substring(beginIndex + attrName.length() + 1, endIndex);
    }
}
