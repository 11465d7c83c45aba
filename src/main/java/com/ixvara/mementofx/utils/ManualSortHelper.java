/*
 * Serves drag-and-drop reordering: isOrderDragEvent tells whether a drop is a reorder within the
 * same host, and after the list has been rearranged setOrderTimeBetween gives the moved entry a
 * fitting order time, persists the changed entries and starts a push for the entry's library.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.Dragboard;

/**
 * Manual sorting: entries are ordered by ascending order time, and a moved entry gets a key
 * between its new neighbours.
 */
public class ManualSortHelper {

    private static final String DRAG_HOST_PREFIX = "drag_and_drop_host_";
    private static final long ORDER_STEP = 1000;

    /**
     * True for a drag started by an entry row of this same host: the drag string names the host
     * by identity hash and the URL carries the entry UUID.
     */
    public static boolean isOrderDragEvent(Dragboard db, Object host) {
        // Both checks are needed: the URL must be present and the string must carry this host's
        // identity hash, so drags started by another host are rejected.
        return db.hasUrl() && (DRAG_HOST_PREFIX + System.identityHashCode(host)).equals(db.getString());
    }

    /**
     * The entry at index gets an order time between its neighbours in the list. When the
     * neighbours leave no free key, it and the following entries are renumbered one step apart
     * until the order is increasing again. Changed entries are persisted and pushed.
     */
    public static void setOrderTimeBetween(List<Entry> entries, int index) {
        // entries must already hold the moved entry at index; a one-entry list has no neighbours
        // and nothing changes or is pushed.
        Entry prev = index > 0 ? entries.get(index - 1) : null;
        Entry next = index + 1 < entries.size() ? entries.get(index + 1) : null;
        if (prev == null && next == null) {
            return;
        }

        List<Entry> changed = new ArrayList<>();
        Entry entry = entries.get(index);
        if (prev == null) {
            entry.setOrderTime(next.getOrderTime() - ORDER_STEP);
            changed.add(entry);
        } else if (next == null) {
            entry.setOrderTime(prev.getOrderTime() + ORDER_STEP);
            changed.add(entry);
        } else if (next.getOrderTime() - prev.getOrderTime() > 1) {
            // Midpoint taken as an offset from prev, e.g. prev 1000 and next 2000 give 1500.
            entry.setOrderTime(prev.getOrderTime() + (next.getOrderTime() - prev.getOrderTime()) / 2);
            changed.add(entry);
        } else {
            // Example: prev 1000, next 1001, the entry after it 5000; the moved entry gets 2000,
            // the old next 3000, and 5000 stops the loop.
            long orderTime = prev.getOrderTime();
            for (int i = index; i < entries.size(); i++) {
                Entry current = entries.get(i);
                // Past the moved entry, renumbering stops at the first key that already follows.
                if (i > index && current.getOrderTime() > orderTime) {
                    break;
                }
                orderTime += ORDER_STEP;
                current.setOrderTime(orderTime);
                changed.add(current);
            }
        }

        changed.forEach(Entry::persist);
        new PushEntriesService(Database.DB.libraries().get(entry.getLibUUID())).start();
    }
}
