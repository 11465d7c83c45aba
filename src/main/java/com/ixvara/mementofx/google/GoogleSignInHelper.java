/*
 * Builds the Google OAuth authorization code flow and the endpoint URLs used around it. Every URL
 * is chosen at call time from otherUrl(): when it is empty, Google's standard servers and the
 * fixed redirect are used; otherwise each endpoint is a fixed path under that base. The system
 * property takes precedence over the app property.
 */
package com.ixvara.mementofx.google;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.ixvara.mementofx.MementoApp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The OAuth code flow for Google sign-in. It asks for the user's identity, e-mail and profile,
 * with offline access so a refresh token comes back for later silent sign-ins.
 */
public class GoogleSignInHelper {

    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    /**
     * App property, or system property of the same name, with the base URL of other sign-in
     * endpoints (e.g. the stand-in in stubs/web-services); unset means Google's own.
     */
    private static final String URL_SETTING = "google_sign_in_url";

    private static String otherUrl() {
        // A trailing slash is removed so paths join cleanly: a base "x/" becomes "x", and the
        // redirect then reads "x/oauth2/callback".
        return StringUtils.removeEnd(System.getProperty(URL_SETTING, MementoApp.app.getProperties().getProperty(URL_SETTING, "")), "/");
    }

    /** Where the sign-in page sends the browser back with the code. */
    public static String getRedirectUri() {
        // The setting is read on every call, so a changed property takes effect for the next flow.
        return otherUrl().isEmpty() ? "https://127.0.0.1" : otherUrl() + "/oauth2/callback";
    }

    public static String getTokenServerUrl() {
        return otherUrl().isEmpty() ? GoogleOAuthConstants.TOKEN_SERVER_URL : otherUrl() + "/token";
    }

    /** The userinfo service is at "oauth2/v2/userinfo" under this. */
    public static String getUserinfoRootUrl() {
        // The slash is put back because this root must end with one, like the default root, for
        // the service path to follow it.
        return otherUrl().isEmpty() ? Oauth2.DEFAULT_ROOT_URL : otherUrl() + "/";
    }

    public static GoogleAuthorizationCodeFlow createAuthFlow() throws GeneralSecurityException, IOException {
        // A new trusted transport is made for each flow; building it may throw the declared
        // security or IO exception.
        return new GoogleAuthorizationCodeFlow.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                CLIENT_ID,
                CLIENT_SECRET,
                Arrays.asList("openid", "email", "profile"))
                .setAccessType("offline")
                .setAuthorizationServerEncodedUrl(otherUrl().isEmpty() ? GoogleOAuthConstants.AUTHORIZATION_SERVER_URL : otherUrl() + "/o/oauth2/auth")
                .setTokenServerUrl(new GenericUrl(getTokenServerUrl()))
                .build();
    }
}
