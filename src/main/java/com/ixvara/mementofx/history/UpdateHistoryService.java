/*
 * Fetches new history records of one library from the server, starting at the last stored history
 * time, merges them into the library's stored history and refreshes the history cache. It returns
 * the ids of the entries that received records.
 */
package com.ixvara.mementofx.history;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateHistoryService extends Service<Set<String>> {

  private String libUUID;

  public UpdateHistoryService(String libUUID) {
    this.libUUID = libUUID;
  }

  @Override
  protected Task<Set<String>> createTask() {
    return new Task<Set<String>>() {
      @Override
      protected Set<String> call() throws Exception {
        Set<String> receivedUUIDs = new HashSet<>();
        List<EntryHistoryModel3> historyModels = MementoAPI.GET.listHistory(libUUID, Database.DB.getLastLibraryHistoryTime(libUUID));
        // An empty response skips storage, commit and cache refresh and returns an empty set.
        if(historyModels.size() > 0) {
          Map<Long, EntryHistoryModel3> historyMap = Database.DB.getLibraryHistory(libUUID);
          // Records are keyed by id, so a received record replaces a stored one with the same id;
          // several records for one entry add a single entry id.
          historyModels.stream().peek(h -> receivedUUIDs.add(h.entryId)).forEach(h -> {EntryHistoryModel3 model = historyMap.put(h.id, h);});
          Database.DB.commit();
          // The cache is refreshed only after the commit.
          LibrariesHistoryCache.GET.refresh(libUUID);
        }

        return receivedUUIDs;
      }
    };
  }
}
