package com.ixvara.mementofx.events;

/**
 * The user's cloud storage is full.
 */
public class FullStorageEvent {
}
