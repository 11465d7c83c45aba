/*
 * Holds one library's local record and moves it between the database, server models and other
 * library objects. The two constructors start it either as a new local library or from a pulled
 * cloud model, persist writes it under its UUID, and copy overwrites this object in place from
 * another one. structureCopy builds an unsaved new library together with copied field templates,
 * leaving saving to the caller. The remaining members are plain state that other code reads and
 * sets, and both ordering and display go by the title.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryOptionsModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * A library kept on this computer, stored in the database's "libraries" map: its descriptor, the
 * model and data versions it is synced to, the user's right and key, and the view settings of its
 * entries list. Libraries sort by title.
 */
public class LocalLibrary implements Serializable, Comparable<LocalLibrary>, ITitledObject {
    private String mUuid;
    private String mTitle;
    private String mIconId;
    private String mOwner;
    private LibraryRightModel3 mRight;
    /**
     * Starts as an empty options object, so getOptions is not null for a library built by the
     * first constructor.
     */
    private LibraryOptionsModel3 mOptions = new LibraryOptionsModel3();
    /**
     * 0 while the library is not on the server yet.
     */
    private long mModelVersion;
    /**
     * Stays 0 until set, in both constructors.
     */
    private long mDataVersion;
    private LibraryKeyItem mLibKey;
    /**
     * Both view settings start with their defaults and are only replaced through their setters or
     * copy.
     */
    private SortOptions mSortOptions = new SortOptions();
    private GroupOptions mGroupOptions = new GroupOptions();
    private String mFilterUUID;

    /**
     * A new library that is not on the server yet.
     */
    public LocalLibrary(String uuid, String owner, String iconId) {
        // Title, right, key and both versions stay unset here, so the model version is 0, which
        // marks the library as not on the server.
        mUuid = uuid;
        mOwner = owner;
        mIconId = iconId;
    }

    /**
     * A library downloaded from the cloud, described by its pulled model.
     */
    public LocalLibrary(String uuid, MementoPullModelCommand3.PullModelResult model, String owner) {
        // The data version stays 0, and the right and key stay null until set; the options object
        // is the pulled one, not a copy.
        mUuid = uuid;
        mOwner = owner;
        mTitle = model.getTitle();
        mIconId = model.getIcon();
        mModelVersion = model.getModelVersion();
        mOptions = model.getLibraryOptions();
    }

    /**
     * Stores the library and commits.
     */
    public void persist() {
        // The map is keyed by UUID, so this replaces any object stored earlier for the same
        // library.
        Database.DB.libraries().put(mUuid, this);
        Database.DB.commit();
    }

    /**
     * Takes over every value of the other library, so objects holding this one see the change.
     */
    public void copy(LocalLibrary other) {
        // Only references are taken: after this call the options, sort options, group options,
        // right and key are the same objects in both libraries, so changing one library's options
        // object changes the other's.
        mUuid = other.mUuid;
        mTitle = other.mTitle;
        mIconId = other.mIconId;
        mOwner = other.mOwner;
        mRight = other.mRight;
        mOptions = other.mOptions;
        mModelVersion = other.mModelVersion;
        mDataVersion = other.mDataVersion;
        mLibKey = other.mLibKey;
        mSortOptions = other.mSortOptions;
        mGroupOptions = other.mGroupOptions;
        mFilterUUID = other.mFilterUUID;
    }

    /**
     * A new library of the current user with the same look, options and fields. The fields get
     * new UUIDs and keep their numbers, so the entry pages still apply.
     */
    public Pair<LocalLibrary, List<FieldTemplate>> structureCopy() {
        // The copy gets a fresh UUID and the current user as owner, and its versions stay 0, so it
        // counts as not yet on the server.
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), mIconId);
        // The postfix comes from the string resources; for a library titled "Books" the copy is
        // titled "Books" followed by a space and that postfix.
        library.mTitle = mTitle + " " + CommonStrings.getString("copy_item_postfix");
        // A fresh options object, so only the four parts copied below come over and every other
        // option keeps its default; those four are shared references, not copies.
        library.mOptions = new LibraryOptionsModel3();
        library.mOptions.mEntryPages = mOptions.mEntryPages;
        library.mOptions.mUniqueNames = mOptions.mUniqueNames;
        library.mOptions.mTriggers = mOptions.mTriggers;
        library.mOptions.mScriptsPermissions = mOptions.mScriptsPermissions;

        // Each field is sorted, then copied through its JSON form and read back, so the copies
        // share no objects with the original fields.
        List<FieldTemplate> fields = ModelUtils.getFields(mUuid).stream().sorted().map(t -> {
            FieldTemplate copy = FieldTemplate.create(ModelUtils.gson, t.toJson());
            copy.setUuid(MyUUIDGenerator.generate());
            // The copied fields point at the new library, which is not stored yet.
            copy.setLibUUID(library.getUuid());
            // The content's field and owner UUIDs must follow the new field UUID, or they would
            // still name the original field.
            copy.getContent().setFieldUUID(copy.getUuid());
            copy.getContent().setOwnerUUID(copy.getUuid());
            return copy;
        }).collect(Collectors.toList());
        // Nothing is persisted here; the caller has to store both the library and its fields.
        return new Pair<>(library, fields);
    }

    /**
     * Puts this library's title and icon into the descriptor and returns it.
     */
    public LibraryDescriptor3 updateDescriptor(LibraryDescriptor3 descriptor) {
        // The given descriptor is changed in place and then returned.
        descriptor.mModel.mTitle = mTitle;
        descriptor.mModel.mIcon = mIconId;
        return descriptor;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIconId() {
        return mIconId;
    }

    public void setIconId(String iconId) {
        mIconId = iconId;
    }

    public String getOwner() {
        return mOwner;
    }

    /**
     * True when the logged-in user owns the library.
     */
    public boolean isOwner() {
        // False when no owner is set or the owner differs from the current user name.
        return mOwner != null && mOwner.equals(MementoAPI.GET.getUserName());
    }

    /**
     * The user's right in a library of someone else; null when none was received.
     */
    public LibraryRightModel3 getRight() {
        return mRight;
    }

    public void setRight(LibraryRightModel3 right) {
        mRight = right;
    }

    public LibraryOptionsModel3 getOptions() {
        return mOptions;
    }

    public void setOptions(LibraryOptionsModel3 options) {
        mOptions = options;
    }

    public long getModelVersion() {
        return mModelVersion;
    }

    public void setModelVersion(long modelVersion) {
        mModelVersion = modelVersion;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    public void setDataVersion(long dataVersion) {
        mDataVersion = dataVersion;
    }

    /**
     * Libraries with a key are encrypted.
     */
    public boolean isEncrypted() {
        // The key alone decides this; no other field is checked.
        return mLibKey != null;
    }

    public LibraryKeyItem getLibKey() {
        return mLibKey;
    }

    /**
     * Null makes the library unencrypted.
     */
    public void setLibKey(LibraryKeyItem libKey) {
        mLibKey = libKey;
    }

    public SortOptions getSortOptions() {
        return mSortOptions;
    }

    public void setSortOptions(SortOptions sortOptions) {
        mSortOptions = sortOptions;
    }

    public GroupOptions getGroupOptions() {
        return mGroupOptions;
    }

    public void setGroupOptions(GroupOptions groupOptions) {
        mGroupOptions = groupOptions;
    }

    /**
     * The UUID of the library's current filter, or null for none.
     */
    public String getFilterUUID() {
        return mFilterUUID;
    }

    public void setFilterUUID(String filterUUID) {
        mFilterUUID = filterUUID;
    }

    @Override
    public int compareTo(@NotNull LocalLibrary o) {
        // Compares titles without case, and libraries without a title come first: "apple" sorts
        // before "Banana", and a null title sorts before both.
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(mTitle, o.mTitle);
    }

    @Override
    public String toString() {
        // A default JavaFX list cell shows this text; it is null while no title is set.
        return mTitle;
    }
}
