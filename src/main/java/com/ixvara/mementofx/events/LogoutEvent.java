package com.ixvara.mementofx.events;

/**
 * The user must be logged out, e.g. because the session is no longer valid.
 */
public class LogoutEvent {
}
