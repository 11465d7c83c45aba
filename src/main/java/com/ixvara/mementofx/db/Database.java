/*
 * Wraps one file-backed MapDB store with transactions as a single enum constant that every part of
 * the app reaches through DB. init opens the file and runs the scheme migration, so it must run
 * before any other method, since mapDB is null until then. Each accessor reopens a named
 * collection with createOrOpen, and most names are a prefix plus a library UUID, which spreads one
 * library's data over many collections that deleteLibrary empties one by one. Writes become
 * durable only on commit, which some methods call at once and lateCommit defers through a
 * one-second timer.
 */
package com.ixvara.mementofx.db;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.mapdb.elsa.ElsaMaker;
import org.mapdb.elsa.ElsaSerializerPojo;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.GroupSerializerObjectArray;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

public enum  Database {

    DB;

    /**
     * One serializer is shared by every collection with object values; the raw GroupSerializer
     * type lets it stand in for any value type.
     */
    private GroupSerializer objectSerializer = new ObjectSerializer<>();

    /**
     * Delegates each value to Elsa, while GroupSerializerObjectArray supplies the node-level
     * grouping; the unchecked cast means a stored value of the wrong type fails only where the
     * caller uses it.
     */
    private static class ObjectSerializer<A> extends GroupSerializerObjectArray<A> {

        /**
         * Only these model classes are registered, but values of other types such as LocalLibrary
         * or SortOptions still pass through the same Elsa POJO serializer.
         */
        private ElsaSerializerPojo elsaSerializer = new ElsaMaker()
                .registerClasses(FieldValueModel3.class, FieldValueModel3.LocalFileModel3.class,
                        FieldValueModel3.RemoteFileModel3.class, EntryModel3.class).make();

        @Override
        public void serialize(@NotNull DataOutput2 out, @NotNull Object value) throws IOException {
            elsaSerializer.serialize(out, value);
        }

        @Override
        public A deserialize(@NotNull DataInput2 input, int available) throws IOException {
            // The available count is ignored because Elsa reads exactly the bytes one serialized
            // value needs.
            return (A) elsaSerializer.deserialize(input);
        }
    }

    private final static Logger log = Logger.getLogger(Database.class.getName());

    /**
     * New files are stamped with this version; existing files below it are migrated in migration.
     */
    private final static int SCHEME_VERSION = 2;

    private DB mapDB;

    /**
     * Created when the enum constant is built; ReactFX runs commit on the JavaFX application
     * thread one second after the last restart.
     */
    Timer lateCommitTimer = FxTimer.create(Duration.ofSeconds(1), this::commit);

    public void init() {
        // Resolves to <app dir>/database3/memento.dbfx.
        File dbFile = new File(new File(SystemUtils.getAppDir(), "database3"),"memento.dbfx");
        log.info("Start init database " + dbFile.getPath());
        if(!dbFile.getParentFile().exists()) {
            dbFile.getParentFile().mkdirs();
        }

        // Must be read before DBMaker.make, which creates the file and would make every start look
        // like an existing database.
        boolean create = !dbFile.exists();

        DBMaker.Maker dbMaker = DBMaker.fileDB(dbFile);
        // With transactions enabled, puts and removes stay pending until commit, so every writer
        // below either commits itself or relies on a caller or on lateCommit.
        mapDB = dbMaker.closeOnJvmShutdown().transactionEnable()
                .make();

        migration(create);
        log.info("Success init database");
    }

    public void migration(boolean create) {
        // A missing counter opens as 0, so a new file reads 0 and is set to 2, while an existing
        // file without the counter is treated as old and migrated.
        Atomic.Integer schemeVersion = mapDB.atomicInteger("scheme_version").createOrOpen();
        int currentVersion = schemeVersion.get();

        if(create){
            schemeVersion.set(SCHEME_VERSION);
            mapDB.commit();
        }
        else {
            // Example: a file stamped 1 runs migrate_1_to_2 and is restamped 2; versions of 2 or
            // higher are left untouched.
            if (currentVersion < 2) {
                log.info("Begin migration DB scheme from version " + currentVersion);
                DatabaseMigrations.migrate_1_to_2();
                schemeVersion.set(SCHEME_VERSION);
                mapDB.commit();
                log.info("Database has been migrated to version 2");
            }
        }
    }

    public void commit(){
        mapDB.commit();
    }

    /**
     * Each call pushes the commit back; ten calls within half a second produce one commit, one
     * second after the last call.
     */
    public void lateCommit() {
        lateCommitTimer.restart();
    }

    /**
     * Returns a live map, so changes through it are pending until the next commit.
     */
    public Map<String, Integer> libraryOptionsInt(String libUUID) {
        return mapDB.hashMap("options_int_" + libUUID, Serializer.STRING, Serializer.INTEGER).createOrOpen();
    }

    public Map<String, String> libraryOptionsString(String libUUID) {
        return mapDB.hashMap("options_string_" + libUUID, Serializer.STRING, Serializer.STRING).createOrOpen();
    }

    public Map<String, String> mainOptionsString(){
        return mapDB.hashMap("options_string", Serializer.STRING, Serializer.STRING).createOrOpen();
    }

    public Set<String> favorites(String libUUID) {
        return (Set<String>) mapDB.hashSet("fav_" + libUUID, Serializer.STRING).createOrOpen();
    }

    public Map<String, PrefillEntry> prefilled(String libUUID) {
        // A tree map keeps prefill keys in sorted string order, unlike the hash maps used for most
        // other collections.
        return mapDB.treeMap("prefilled_" + libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, LibraryFilter> filters(String libUUID) {
        return mapDB.hashMap("filters_" + libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, LocalLibrary> libraries() {
        return mapDB.treeMap("libraries", Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, String> triggerPermissions() {
        return mapDB.treeMap("triggers_permissions", Serializer.STRING, Serializer.STRING).createOrOpen();
    }


    public Map<String, FieldTemplateModel3> fields(String libUUID) {
        return mapDB.hashMap("fields_" + libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, EntryModel3> entries(String libUUID) {
        // Any put or remove through this map drops the whole library's entry cache, not just the
        // changed entry.
        return mapDB.hashMap("entries_" + libUUID, Serializer.STRING, objectSerializer)
                .modificationListener((key, oldValue, newValue, triggered) -> ModelCache.INSTANCE.getEntriesCache().invalidate(libUUID))
                .createOrOpen();
    }

    public Map<Long, CloudFileTaskItem> cloudFilesTasks() {
        return mapDB.hashMap("cloud_files_tasks", Serializer.LONG, objectSerializer).createOrOpen();
    }

    public Map<Long, EntryCommitItem> entriesCloudCommits(String libUUID) {
        // Keys come from one global counter, so iterating this tree map replays a library's
        // commits in the order they were queued.
        return mapDB.treeMap("entries_cloud_commits_" + libUUID, Serializer.LONG, objectSerializer).createOrOpen();
    }

    public Map<String, Long> uploadedFilesIds(String libUUID, int fieldNumber) {
        return mapDB.hashMap("uploaded_files_ids_" + libUUID + "_" + fieldNumber, Serializer.STRING, Serializer.LONG).createOrOpen();
    }

    public void putEntriesCloudCommit (String libUUID, EntryCommitItem entryCommitItem) {
        Map<Long, EntryCommitItem> entriesCommits = entriesCloudCommits(libUUID);
        // The counter is shared by all libraries: a first commit for library A gets id 1 and the
        // next one for library B gets id 2. This method does not commit.
        Atomic.Long keyinc = mapDB.atomicLong("entries_cloud_commits_ids").createOrOpen();
        entriesCommits.put(keyinc.incrementAndGet(), entryCommitItem);
    }

    public void putModelCloudCommit(String libUUID, MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        Atomic.Long keyinc = mapDB.atomicLong("model_cloud_commits_ids").createOrOpen();
        // Model commits are stored as Gson JSON strings instead of through the object serializer.
        modelCloudCommits(libUUID).put(keyinc.incrementAndGet(), ModelUtils.gson.toJson(modelContainer));
    }

    public Map<Long, String> modelCloudCommits(String libUUID) {
        return mapDB.treeMap("model_cloud_commits_" + libUUID, Serializer.LONG, Serializer.STRING).createOrOpen();
    }

    public boolean isHaveModelCloudCommits(String libUUID){
        return !modelCloudCommits(libUUID).isEmpty();
    }

    public boolean isHaveEntriesCloudCommits(String libUUID){
        return !entriesCloudCommits(libUUID).isEmpty();
    }

    public void putEntries(LocalLibrary library, Collection<EntryModel3> entries) {
        // Collectors.toMap throws IllegalStateException if the input holds two entries with the
        // same UUID. The data is committed before indexing, and encrypted libraries are never
        // indexed.
        entries(library.getUuid()).putAll(entries.stream().collect(Collectors.toMap(EntryModel3::getUUID, v-> v)));
        commit();
        if(!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entries);
        }
    }

    public void mergeEntries(LocalLibrary library, Collection<EntryModel3> entries) {
        // Every entry is merged first and a single commit follows at the end.
        Map<Long, EntryCommitItem> commits = entriesCloudCommits(library.getUuid());
        Map<String, EntryModel3> localEntries = entries(library.getUuid());

        for(EntryModel3 entry:entries){
           mergeEntry(localEntries, commits, entry);
        }
        commit();

        if(!library.isEncrypted()) {
            // The incoming objects are indexed after mergeEntry has mutated them, so the index
            // sees the merged field lists; skipped inactive entries are still passed in.
            Search.GET.index(library.getUuid(), entries);
        }
    }

    /**
     * Mutates the incoming entry and stores it in place of the local one. Local fields missing
     * from it are copied in, and local fields that still have pending cloud commits replace the
     * incoming ones. Example: local fields 1 and 2, incoming 2 and 3, pending commit on field 2
     * gives stored fields 3, 1 and the local 2.
     */
    private void mergeEntry( Map<String, EntryModel3> localEntries, Map<Long, EntryCommitItem> commits, EntryModel3 entry){
        EntryModel3 localEntry = localEntries.get(entry.getUUID());
        if (localEntry == null) {
            if (entry.getStatus() == 2) {
                return; //неактивная пришла, а локально не нашли, пропускаем
            }
        }
        else {
            // Pending commits are looked up once per entry and then narrowed per field.
            List<Map.Entry<Long, EntryCommitItem>> localCommits = ModelUtils.findEntryCommits(entry.getUUID(), commits);

            for (FieldValueModel3 f : localEntry.mFieldValues) {
                //если во входящей нет числа, добавляем
                if (entry.getFieldByNumber(f.mNumber) == null) {
                    entry.mFieldValues.add(f);
                } else {
                    List<Long> localFieldCommits = ModelUtils.findEntryCommitsByField(localCommits, f.getNumber());
                    if (localFieldCommits.size() > 0) { //есть во входящей, проверяем коммит, если есть , то сохраняем локальное поле
                        // Removing and re-adding moves the local field to the end of the list.
                        entry.mFieldValues.remove(entry.getFieldByNumber(f.mNumber));
                        entry.mFieldValues.add(f);
                    }
                }
            }
        }

        localEntries.put(entry.getUUID(), entry);
    }

   public EntriesViewType getEntriesViewType(String key){
       // Falls back to LIST when the key is absent; valueOf throws if a stored name matches no
       // constant.
       return EntriesViewType.valueOf(getEntriesViewTypeMap()
                .getOrDefault(key, EntriesViewType.LIST.name()));
   }

    @NotNull
    private HTreeMap<String, String> getEntriesViewTypeMap() {
        return mapDB.hashMap("entries_view_type", Serializer.STRING, Serializer.STRING).createOrOpen();
    }

    public void setEntriesViewType(String key, EntriesViewType type) {
        getEntriesViewTypeMap().put(key, type.name());
        // Unlike the map accessors, this setter commits immediately.
        mapDB.commit();
    }

    public SortOptions getSortOptions(String key, SortOptions defaultOptions){
        // The default is returned but not stored.
        return (SortOptions) mapDB.hashMap("sort_options", Serializer.STRING, objectSerializer).createOrOpen()
                .getOrDefault(key, defaultOptions);
    }

    public void putSortOptions(String key, SortOptions options){
        mapDB.hashMap("sort_options", Serializer.STRING, objectSerializer).createOrOpen()
                .put(key, options);
        mapDB.commit();
    }

    public Map<String, Long> librariesAccessTime() {
        return mapDB.hashMap("libraries_access_time_map", Serializer.STRING, Serializer.LONG).createOrOpen();
    }

    public Map<String, LibraryDescriptor3> publicLibraries() {
        return mapDB.hashMap("public_libraries", Serializer.STRING, objectSerializer).createOrOpen();
    }

    public long getLastLibraryCommentTime(String libUUID){
        // Scans every comment on each call and yields 0 when the library has none.
        return getLibraryComments(libUUID).values().stream().map(e -> e.editTime).max(Long::compareTo).orElse(0L);
    }

    public Map<Long, EntryCommentModel3> getLibraryComments(String libraryUUID){
      return mapDB.hashMap("comments_" + libraryUUID, Serializer.LONG, objectSerializer).createOrOpen();
    }

    public Map<Long, EntryHistoryModel3> getLibraryHistory(String libraryUUID){
        return mapDB.hashMap("versions_history_" + libraryUUID, Serializer.LONG, objectSerializer).createOrOpen();
    }

    public long getLastLibraryHistoryTime(String libUUID){
        // Like the comment time, a full scan that yields 0 for an empty history.
        return getLibraryHistory(libUUID).values().stream().map(e -> e.time).max(Long::compareTo).orElse(0L);
    }

    public Set<Long> getReadCommentIds(String libUUID){
        return (Set<Long>) mapDB.hashSet("read_comments_ids_" + libUUID, Serializer.LONG).createOrOpen();
    }

    public void deleteLibrary(String libUUID) {
        // The search index is removed first, then each listed collection is emptied rather than
        // dropped, and one commit at the end makes all removals durable together.
        Search.GET.deleteLibrary(libUUID);
        publicLibraries().remove(libUUID);
        libraries().remove(libUUID);

        fields(libUUID).clear();
        filters(libUUID).clear();
        entries(libUUID).clear();
        entriesCloudCommits(libUUID).clear();
        modelCloudCommits(libUUID).clear();
        favorites(libUUID).clear();
        librariesAccessTime().remove(libUUID);
        librariesUsers().remove(libUUID);
        getLibraryComments(libUUID).clear();
        getLibraryHistory(libUUID).clear();

        commit();
    }

    public Map<String, UserProfileModel3> userProfiles(){
      return mapDB.hashMap("user_profiles", Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, LibraryTeam> librariesUsers(){
       return mapDB.hashMap("libraries_users", Serializer.STRING, objectSerializer).createOrOpen();
    }

    public UserProfileModel3 getUserProfile(String login){
       // Builds a fresh profile carrying only the username on every call, even when one is found;
       // the fallback is never stored.
       return userProfiles().getOrDefault(login, new UserProfileModel3().setUsername(login));
    }

    public List<LocalLibrary> listEnabledLibraries() {
        // Keeps libraries MementoApp reports as active and sorts them by LocalLibrary's natural
        // ordering.
        return Database.DB.libraries().values().stream()
                .filter(l -> MementoApp.isActiveLibrary(l.getUuid()))
                .sorted().collect(Collectors.toList());
    }
}
