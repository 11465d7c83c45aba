/*
 * Carries the user's cloud storage figures, as fetched, to the listeners that display them.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.UserStorageModel3;

/**
 * The user's cloud storage figures were fetched.
 */
public class UpdateStorageEvent {
    private final UserStorageModel3 mStorage;

    public UpdateStorageEvent(UserStorageModel3 storage) {
        mStorage = storage;
    }

    public UserStorageModel3 getStorage() {
        return mStorage;
    }
}
