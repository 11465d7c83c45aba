/*
 * Builds Google Analytics page-view and event hits and fills each with shared application,
 * version, language, user-agent and client-id fields.
 */
package com.ixvara.mementofx.utils;

import com.brsanthu.googleanalytics.EventHit;
import com.brsanthu.googleanalytics.GoogleAnalyticsRequest;
import com.brsanthu.googleanalytics.PageViewHit;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;

import java.util.Locale;
import java.util.UUID;

public class GABuilder {

    public PageViewHit page(String title) {
        PageViewHit pageViewHit = new PageViewHit(title, title);
        optionRequest(pageViewHit);

        return pageViewHit;
    }

    public EventHit event(String cat, String action, String label) {
        EventHit eventHit = new EventHit(cat, action, label, null);
        optionRequest(eventHit);

        return eventHit;
    }

    private void optionRequest(GoogleAnalyticsRequest<?> request) {
        request.applicationName("Memento Desktop");
        // Reads the version from the application's properties on every hit.
        request.applicationVersion(MementoApp.app.getProperties().getProperty("version"));

        request.clientId(getUniqueClientId());
        request.userLanguage(Locale.getDefault().getLanguage());
        request.userAgent(SystemUtils.getUserAgent());
    }


    private String getUniqueClientId() {
        // The client id persists in the main options store under user_id, so one installation
        // keeps the same id across runs.
        if (Database.DB.mainOptionsString().containsKey("user_id")) {
            return Database.DB.mainOptionsString().get("user_id");
        }
        else {
            String userId = UUID.randomUUID().toString();
            Database.DB.mainOptionsString().put("user_id", userId);
            // Commits right away so the new id survives even if the application stops before
            // another commit.
            Database.DB.commit();
            return userId;
        }
    }
}
