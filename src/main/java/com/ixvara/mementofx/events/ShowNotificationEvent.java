/*
 * Carries one message text to display; it names no library, so it goes to whichever library is
 * open.
 */
package com.ixvara.mementofx.events;

/**
 * A message to show in the open library's notification pane.
 */
public class ShowNotificationEvent {
    private final String mMessage;

    public ShowNotificationEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
