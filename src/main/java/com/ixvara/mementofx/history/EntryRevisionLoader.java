/*
 * Loads an entry's revision history in the background as a JavaFX Service. load stores the entry
 * and restarts the service; the task reads the cached history for that entry and walks it in
 * order, turning each item into a revision and deriving from it the entry state for the next step.
 * The list starts with the revision flagged current and ends with an origin revision built from
 * the entry's creation time.
 */
package com.ixvara.mementofx.history;

import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class EntryRevisionLoader extends Service<List<EntryRevision>> {

  private static final Logger log = Logger.getLogger(EntryRevisionLoader.class.getName());

  private Entry entry;

  public void load(Entry entry) {
    // The task reads this field when it runs, so it must be set before restart, which cancels any
    // running load and starts a new one.
    this.entry = entry;
    restart();
  }

  protected Task<List<EntryRevision>> createTask() {
    return new Task<List<EntryRevision>>() {
      protected List<EntryRevision> call() throws Exception {
        List<EntryHistoryModel3> historyModels = LibrariesHistoryCache.GET.getEntryHistory((entry));

        // Copied into a LinkedList so it can be consumed as a queue by polling without altering
        // the cached list.
        List<EntryRevision> revisions = buildRevisionList(entry, new LinkedList<>(historyModels));
        return revisions;
      }
    };
  }

  @Override
  protected void failed() {
    log.log(Level.SEVERE, "Can't load revision history for entry", getException());
  }

  private List<EntryRevision> buildRevisionList(Entry currentEntry, Queue<EntryHistoryModel3> historyItems) {
    // Collectors.toMap throws IllegalStateException if two templates of the library share a
    // number.
    Map<Integer, FieldTemplate> fieldNumbers = ModelUtils.getFields(currentEntry.getLibUUID())
        .stream().collect(Collectors.toMap(FieldTemplate::getNumber, t->t));

    List<EntryRevision> revisions = new ArrayList<>();
    while(!historyItems.isEmpty()) {
      EntryHistoryModel3 historyItem = historyItems.poll();

      String author = historyItem.author;
      if(author == null) {
        // Items with no author take the author of the entry state reached at this step.
        author = currentEntry.getAuthor();
      }

      // Pairs the entry state reached so far with the item's fields; createByRevision then yields
      // the state used for the next item and for the final origin revision.
      EntryRevision revision = new EntryRevision(author, historyItem.time, currentEntry, buildEntryFields(historyItem.fields, fieldNumbers));
      revisions.add(revision);
      currentEntry = Entry.createByRevision(revision, currentEntry.getLibUUID(), currentEntry);
    }

    revisions.add(new EntryRevision(currentEntry.getAuthor(),
        currentEntry.getCreationTime().getTime(), currentEntry, Collections.emptyList())
        .setOrigin(true));
    // With an empty history the list holds only the origin revision, which is then also flagged
    // current.
    revisions.get(0).setCurrent(true);

    return revisions;
  }

  private List<EntryField> buildEntryFields(List<FieldValueModel3> fields, Map<Integer, FieldTemplate> templates) {
    // Field values whose number has no template in the library are dropped.
    List<EntryField> list = fields.stream().filter(f -> templates.containsKey(f.getNumber()))
        .map(f -> EntryField.create(templates.get(f.getNumber()), f)).collect(Collectors.toList());
    return list;
  }

}
