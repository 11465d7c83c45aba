/*
 * Keeps one library entry in memory next to the stored EntryModel3 it came from, which serves as
 * the baseline for change detection. Factories build entries from a stored model, from given
 * fields, from template defaults, or as copies; getters derive title, hint, colour and thumbnail
 * from fields by template usage. persist and batchPersist compare fields and attributes with the
 * baseline, write a fresh model and queue the changed field numbers. editField wraps one in-place
 * edit with before- and after-save triggers, indexing, a push and a change event.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;


/**
 * An entry of a library: its stored attributes and one EntryField per field template. Entries are
 * equal when their UUIDs are.
 * <p>
 * persist() stores the entry and queues an EntryCommitItem with the numbers of the changed fields,
 * which PushEntriesService later sends to the cloud.
 */
public class Entry {
    /**
     * Used when the first title field has no delimiter of its own.
     */
    private static final String DEFAULT_TITLE_DELIMITER = " ";

    private final String mLibUUID;
    private String mUUID;
    private String mAuthor;
    private int mStatus;
    private long mCreateTime;
    /**
     * 0 means no manual order was stored; getOrderTime then falls back to the creation time.
     */
    private long mOrderTime;
    /**
     * Kept in insertion order; sorted views come from getSortedFieldStream.
     */
    private List<EntryField> mFields = new ArrayList<>();
    /**
     * The stored form this entry was read from; null while the entry is not stored.
     */
    private EntryModel3 mModel;

    /**
     * Title and hint caches: null until built, and reset to null by batchPersist so the next read
     * rebuilds them.
     */
    private String mTitle;
    private String mHint;

    private Entry(String libUUID) {
        mLibUUID = libUUID;
    }

    /**
     * A new, not yet stored entry of the current user.
     */
    private static Entry createNew(String libUUID) {
        Entry entry = new Entry(libUUID);
        // A fresh UUID and no stored model mark the entry as new, so its first batchPersist sends
        // every field.
        entry.mUUID = MyUUIDGenerator.generate();
        entry.mAuthor = MementoAPI.GET.getUserName();
        entry.mCreateTime = System.currentTimeMillis();
        // The manual order key starts equal to the creation time.
        entry.mOrderTime = entry.mCreateTime;
        return entry;
    }

    /**
     * The stored entry with a field for each template; values of fields without a template are
     * left out, and templates without a stored value get an empty value.
     */
    public static Entry create(EntryModel3 model, Collection<FieldTemplate> templates, String libUUID) {
        Entry entry = new Entry(libUUID);
        entry.mModel = model;
        entry.mUUID = model.mUUID;
        entry.mAuthor = model.mAuthor;
        entry.mStatus = model.mStatus;
        entry.mCreateTime = model.mCreateTime;
        entry.mOrderTime = model.mOrderTime;
        // Templates are sorted first, so mFields follows template order; stored values that match
        // no template stay only in the model, and createModel writes them back.
        templates.stream().sorted().forEach(t -> {
            FieldValueModel3 value = model.getFieldByNumber(t.getNumber());
            // A stored entry lacking a value gets an empty field, not the template's default.
            entry.mFields.add(value != null ? EntryField.create(t, value) : EntryField.createStoredEmpty(t));
        });
        return entry;
    }

    /**
     * A new entry made of the given fields.
     */
    public static Entry create(List<EntryField> fields, String libUUID) {
        Entry entry = createNew(libUUID);
        // The given fields themselves are added in the given order, without copying or sorting.
        entry.mFields.addAll(fields);
        return entry;
    }

    /**
     * A new entry holding each template's default value.
     */
    public static Entry createEmpty(Collection<FieldTemplate> templates, String libUUID) {
        Entry entry = createNew(libUUID);
        templates.stream().sorted().forEach(t -> entry.mFields.add(EntryField.createDefault(t)));
        return entry;
    }

    /**
     * The entry as it was before the revision: a copy of current in which the revision's fields
     * replace the fields of the same templates.
     */
    public static Entry createByRevision(EntryRevision revision, String libUUID, Entry current) {
        // copyAs keeps the current UUID and stored model, so the result stands for the same stored
        // entry; each revision field is copied before putField so the revision keeps its own
        // objects.
        Entry entry = current.copyAs(current.mFields.stream().map(EntryField::getTemplate).collect(Collectors.toList()), current.mUUID);
        revision.getChangedFields().forEach(f -> entry.putField(f.copy(f.getTemplate())));
        return entry;
    }

    /**
     * A new entry of the current user with this entry's values for the given templates; templates
     * this entry has no field for get their default value.
     */
    public Entry copy(Collection<FieldTemplate> templates) {
        // A fresh UUID and no stored model, so persisting the copy creates a separate entry.
        Entry entry = createNew(mLibUUID);
        templates.stream().sorted().forEach(t -> {
            EntryField field = getField(t.getUuid());
            entry.mFields.add(field != null ? field.copy(t) : EntryField.createDefault(t));
        });
        return entry;
    }

    /**
     * A working copy with the given UUID: same attributes, own copies of the values.
     */
    public Entry copy(List<FieldTemplate> templates, String uuid) {
        return copyAs(templates, uuid);
    }

    private Entry copyAs(Collection<FieldTemplate> templates, String uuid) {
        Entry entry = new Entry(mLibUUID);
        // The copy shares the stored model as its baseline, so persisting it queues only the
        // fields changed since that model was stored.
        entry.mModel = mModel;
        entry.mUUID = uuid;
        entry.mAuthor = mAuthor;
        entry.mStatus = mStatus;
        entry.mCreateTime = mCreateTime;
        entry.mOrderTime = mOrderTime;
        templates.stream().sorted().forEach(t -> {
            EntryField field = getField(t.getUuid());
            entry.mFields.add(field != null ? field.copy(t) : EntryField.createDefault(t));
        });
        return entry;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getLibUUID() {
        return mLibUUID;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    /**
     * 0 active, 1 in the trash, 2 deleted.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Sets the status and stores the entry; the caller pushes it.
     */
    public void changeStatus(int status) {
        mStatus = status;
        persist();
    }

    public Date getCreationTime() {
        return new Date(mCreateTime);
    }

    /**
     * The key of the manual sort order. Entries stored without one use their creation time.
     */
    public long getOrderTime() {
        // With mOrderTime 0 and mCreateTime 1000 the key is 1000; after setOrderTime(1500) it is
        // 1500.
        return mOrderTime != 0 ? mOrderTime : mCreateTime;
    }

    public void setOrderTime(long orderTime) {
        mOrderTime = orderTime;
    }

    public List<EntryField> getFields() {
        return mFields;
    }

    public List<EntryField> getSortedFields() {
        return getSortedFieldStream().collect(Collectors.toList());
    }

    public Stream<EntryField> getSortedFieldStream() {
        return mFields.stream().sorted();
    }

    /**
     * The non-empty fields shown in the status line of list rows, in field order.
     */
    public List<EntryField> getStatusFields() {
        return getSortedFieldStream()
                .filter(f -> f.getTemplate().getUsage() == FieldUsage.USAGE_IN_STATUS)
                .filter(f -> !f.isEmptyValue())
                .collect(Collectors.toList());
    }

    /**
     * The field of the template with this UUID, or null.
     */
    public EntryField getField(String templateUUID) {
        // Linear scan; the first field of that template UUID wins.
        return mFields.stream().filter(f -> f.getTemplate().getUuid().equals(templateUUID)).findFirst().orElse(null);
    }

    /**
     * The field with this number, or null.
     */
    public EntryField getField(int number) {
        // createModel uses this lookup to tell which stored values have no field here.
        return mFields.stream().filter(f -> f.getNumber() == number).findFirst().orElse(null);
    }

    /**
     * Replaces the field of the same template, or adds the field.
     */
    public void putField(EntryField field) {
        for (int i = 0; i < mFields.size(); i++) {
            // The match is by template UUID, and the replacing field takes the old one's place in
            // the list.
            if (mFields.get(i).getTemplate().getUuid().equals(field.getTemplate().getUuid())) {
                mFields.set(i, field);
                return;
            }
        }
        mFields.add(field);
    }

    /**
     * Numbers of the fields whose type can be edited right in the entries list and whose template
     * asks for it.
     */
    public List<Integer> getFieldListEditableNumbers() {
        return getSortedFieldStream()
                .filter(f -> f.getController() instanceof IFieldListEditable)
                .filter(f -> ((IFieldListEditable) f.getController()).isEditInList(f.getTemplate()))
                .map(EntryField::getNumber)
                .collect(Collectors.toList());
    }

    public boolean isHaveThumb() {
        // True for any field of an icon template, whether or not it holds a value.
        return mFields.stream().anyMatch(f -> f.getTemplate().isIcon());
    }

    public boolean isHaveColor() {
        return getColorField() != null;
    }

    /**
     * ARGB colour from the entry's colour field, or null.
     */
    public Integer getColor() {
        EntryField field = getColorField();
        // The cast holds because getColorField keeps only fields whose controller is an
        // IColoredField.
        return field != null ? ((IColoredField) field.getController()).getColor(field) : null;
    }

    private EntryField getColorField() {
        return mFields.stream()
                .filter(f -> f.getTemplate().isEntryColor() && f.getController() instanceof IColoredField)
                .findFirst().orElse(null);
    }

    /**
     * The list thumbnail of the first icon field, or null.
     */
    public String getThumbURI() {
        return getSortedFieldStream()
                .filter(f -> f.getTemplate().isIcon())
                .findFirst()
                .map(f -> f.getController().getListThumbURI(f))
                .orElse(null);
    }

    /**
     * The title: the values of the title fields, joined by the first title field's delimiter
     * (a space when it has none). Built on first use.
     */
    public String getTitle() {
        // The cached value is kept until batchPersist resets it or buildTitle runs, so a field
        // changed without either leaves the old title.
        if (mTitle == null) {
            buildTitle();
        }
        return mTitle;
    }

    /**
     * The description, built like the title from the description fields.
     */
    public String getHint() {
        if (mHint == null) {
            // Title and hint are built together, so either getter fills both caches.
            buildTitle();
        }
        return mHint;
    }

    /**
     * Builds the title and description again from the current values.
     */
    public void buildTitle() {
        // Uses every field; checkBuildTitle is the variant that honours field visibility.
        mTitle = joinFields(FieldUsage.USAGE_IN_TITLE, f -> true);
        mHint = joinFields(FieldUsage.USAGE_IN_HINT, f -> true);
    }

    /**
     * Builds the title and description, if not built yet, from the fields the access manager
     * lets the user see.
     */
    public void checkBuildTitle(LibraryAccessManager accessManager) {
        // Only mTitle is tested, so nothing happens once a title exists, even one built without
        // the visibility check.
        if (mTitle == null) {
            mTitle = joinFields(FieldUsage.USAGE_IN_TITLE, accessManager::isFieldVisible);
            mHint = joinFields(FieldUsage.USAGE_IN_HINT, accessManager::isFieldVisible);
        }
    }

    private String joinFields(FieldUsage usage, Predicate<EntryField> visible) {
        List<EntryField> fields = getSortedFieldStream()
                .filter(f -> f.getTemplate().getUsage() == usage)
                .collect(Collectors.toList());
        // An empty string rather than null, so the cache counts as built and is not rebuilt on
        // every read.
        if (fields.isEmpty()) {
            return "";
        }
        // The delimiter comes from the first field of this usage in sorted order, even when that
        // field is hidden or empty.
        String delimiter = fields.get(0).getController().getJsonOptions(fields.get(0).getTemplate()).fieldDelimiter;
        // Hidden and empty fields are dropped before joining, so no delimiter is doubled: "John",
        // "", "Smith" with no delimiter set give "John Smith".
        return fields.stream()
                .filter(visible)
                .filter(f -> !f.isEmptyValue())
                .map(EntryField::getStringValue)
                .collect(Collectors.joining(delimiter != null ? delimiter : DEFAULT_TITLE_DELIMITER));
    }

    /**
     * Runs the script fields of the entry.
     */
    public void calc() {
        new ScriptHelper().calc(this);
    }

    public Comparator<Entry> getCreationDateComparator() {
        // The comparators read only the compared entries, not this one.
        return Comparator.comparingLong(e -> e.mCreateTime);
    }

    public Comparator<Entry> getManualOrderComparator() {
        return Comparator.comparingLong(Entry::getOrderTime);
    }

    /**
     * Compares the values of the field with this template UUID through its field type.
     */
    public Comparator<Entry> getFieldComparator(FieldControllerBase controller, String templateUUID) {
        // Either field is null when an entry has no field for the template, and the controller's
        // compare receives that null.
        return (e1, e2) -> controller.compare(e1.getField(templateUUID), e2.getField(templateUUID));
    }

    /**
     * Calculates the script fields (as ModelUtils.batchPersist does), stores the entry, queues its
     * changes for the push and commits the database.
     */
    public void persist() {
        // Script fields are calculated first so the stored model and the queued change include
        // their values.
        calc();
        batchPersist(Database.DB.entries(mLibUUID));
        // batchPersist does not commit, so callers storing many entries can commit once at the
        // end.
        Database.DB.commit();
    }

    /**
     * Writes the entry into the library's entries map and queues its changes for the push,
     * without committing. A new entry sends all its fields; a stored one the fields whose value
     * changed. A stored entry with nothing changed is written but not queued.
     */
    public void batchPersist(Map<String, EntryModel3> entries) {
        boolean isNew = mModel == null;
        // Changed fields are identified in the commit item by field number.
        List<Integer> changedNumbers = mFields.stream()
                .filter(f -> isNew || f.isChanged())
                .map(EntryField::getNumber)
                .collect(Collectors.toList());
        // Creation time is not compared, so changing it alone queues nothing; a status or order
        // change alone queues an item with an empty number list.
        boolean changedAttributes = isNew || mModel.mStatus != mStatus || mModel.mOrderTime != mOrderTime
                || !Objects.equals(mModel.mAuthor, mAuthor);

        EntryModel3 model = createModel();
        // Replaces the stored model under the entry's UUID.
        entries.put(mUUID, model);
        if (changedAttributes || !changedNumbers.isEmpty()) {
            Database.DB.putEntriesCloudCommit(mLibUUID, new EntryCommitItem(mUUID, changedNumbers));
        }

        // The model just written becomes the baseline for the next comparison.
        mModel = model;
        mFields.forEach(EntryField::markSaved);
        mTitle = null;
        // The caches are cleared so the next read builds title and hint from the saved values.
        mHint = null;
    }

    /**
     * The stored form. Values of fields this entry has no template for are kept as they were.
     */
    private EntryModel3 createModel() {
        EntryModel3 model = mModel != null ? new EntryModel3(mModel) : new EntryModel3();
        model.mUUID = mUUID;
        model.mAuthor = mAuthor;
        model.mStatus = mStatus;
        model.mCreateTime = mCreateTime;
        model.mOrderTime = mOrderTime;
        // The edit time is refreshed on every store, even when nothing changed.
        model.mEditTime = System.currentTimeMillis();
        if (mModel != null) {
            // Stored values whose number matches no field here are carried over, so an entry
            // lacking some templates does not erase their values.
            mModel.mFieldValues.stream()
                    .filter(v -> getField(v.mNumber) == null)
                    .forEach(model.mFieldValues::add);
        }
        // Every field writes its value model, changed or not.
        mFields.forEach(f -> model.mFieldValues.add(f.createModel()));
        return model;
    }

    /**
     * An edit of one value made outside the edit window (a table cell, a list row). The saver puts
     * the value into the field; a before-save trigger of the "modify field" event can refuse it,
     * and then the old value comes back and onRollback runs. Otherwise the entry is stored,
     * indexed and pushed, and the change is posted for the lists to redraw the entry.
     */
    public <T> void editField(LocalLibrary library, EntryField field, T value, BiConsumer<T, EntryField> saver, Runnable onRollback) {
        // A separate copy of the content is taken before the saver changes it, so a refusal can
        // restore the exact old content.
        FieldContent oldContent = new FieldContent(field.getContent());
        saver.accept(value, field);

        TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(this, false);
        // A false result from the before-save triggers refuses the edit: the entry is then not
        // stored, indexed or pushed, and only the field content is put back.
        if (!TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_FIELD, TriggerMoments.BEFORE_SAVE, scriptScope)) {
            field.replaceContent(oldContent);
            onRollback.run();
            return;
        }

        persist();
        // Entries of encrypted libraries are not added to the search index.
        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), this);
        }
        // A push service is started for each edit.
        new PushEntriesService(library).start();
        // After-save triggers run asynchronously, with the scope set to this entry again.
        TriggersManager.INSTANCE.eventAsync(TriggerEvents.MODIFY_FIELD, TriggerMoments.AFTER_SAVE, scriptScope.setEntry(this));
        // The event asks only for a list redraw and names the changed field's template.
        MementoApp.postEvent(new ChangeEntryEvent(this, false).setOnlyRefreshList(true).setChangeField(field.getTemplate()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the UUID is compared, so a working copy made with copy(templates, uuid) equals its
        // source.
        return Objects.equals(mUUID, ((Entry) o).mUUID);
    }

    @Override
    public int hashCode() {
        // Matches equals by using the UUID alone.
        return Objects.hashCode(mUUID);
    }
}
