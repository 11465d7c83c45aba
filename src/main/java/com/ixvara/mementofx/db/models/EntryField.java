/*
 * Pairs one entry value with a snapshot of its last stored content, so isChanged can tell whether
 * it needs writing. Values read from the store (create, createStoredEmpty) start with a snapshot
 * and so start unchanged. Values built new (the constructor, createDefault, copy) have no snapshot
 * and stay changed until markSaved. createModel turns the value back into the stored model.
 * Everything type-specific (string form, emptiness, attributes, local files) goes through the
 * template's controller, so a template with a null controller fails on those calls.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The value of one field in one entry: the field's template, its content and the cloud files the
 * value refers to. Fields sort by template order.
 */
public class EntryField implements Comparable<EntryField> {
    private final FieldTemplate mTemplate;
    private FieldContent mContent;
    /**
     * Cloud file models the value refers to; createModel sends them back, and clearRemoteFiles
     * trims them to the paths still in use.
     */
    private List<FieldValueModel3.RemoteFileModel3> mRemoteFiles = new ArrayList<>();
    /**
     * The content as last loaded or saved; null for a value not stored yet.
     */
    private FieldContent mSavedContent;

    /**
     * A value that is not stored yet.
     */
    public EntryField(FieldTemplate template, FieldContent content) {
        mTemplate = template;
        mContent = content;
    }

    /**
     * The stored value of the template's field.
     */
    public static EntryField create(FieldTemplate template, FieldValueModel3 model) {
        FieldContent content = new FieldContent();
        // setRefs keeps a copy, so the content never shares the model's reference list.
        content.setStringContent(model.mStringContent);
        content.setIntContent(model.mIntContent);
        content.setRealContent(model.mRealContent);
        content.setAttr(model.mAttr);
        content.setRefs(model.mRefs);

        EntryField field = new EntryField(template, content);
        // A model without cloud files leaves the list empty rather than null.
        if (model.mRemoteFiles != null) {
            field.mRemoteFiles.addAll(model.mRemoteFiles);
        }
        // Snapshot taken last, after the content is filled, so a freshly read value reports
        // isChanged false.
        field.markSaved();
        return field;
    }

    /**
     * A stored entry without a value for the template's field: the value is empty.
     */
    static EntryField createStoredEmpty(FieldTemplate template) {
        EntryField field = new EntryField(template, new FieldContent());
        field.markSaved();
        return field;
    }

    /**
     * A new value holding the field type's default for the template.
     */
    public static EntryField createDefault(FieldTemplate template) {
        // Not marked saved, so the new default value counts as changed until it is stored.
        return new EntryField(template, template.getController().createDefaultEmptyContent(template));
    }

    /**
     * An unsaved copy with its own content and file list.
     */
    EntryField copy(FieldTemplate template) {
        // The new list holds the same remote file model objects, while later adds or removes on
        // either list do not affect the other.
        EntryField field = new EntryField(template, new FieldContent(mContent));
        field.mRemoteFiles.addAll(mRemoteFiles);
        return field;
    }

    /**
     * The stored form: the content, the cloud files still referred to and, for file fields, the
     * local files to upload.
     */
    FieldValueModel3 createModel() {
        FieldValueModel3 model = new FieldValueModel3();
        model.mNumber = getNumber();
        model.mStringContent = mContent.getStringContent();
        model.mIntContent = mContent.getIntContent();
        model.mRealContent = mContent.getRealContent();
        model.mAttr = mContent.getAttr();
        // An empty reference list is sent as null, matching FieldContent.equals, which treats the
        // two as equal.
        model.mRefs = mContent.getRefs().isEmpty() ? null : new ArrayList<>(mContent.getRefs());
        model.mRemoteFiles = new ArrayList<>(mRemoteFiles);
        // Only file-type controllers add the local files waiting for upload; other types leave
        // mLocalFiles unset.
        if (getController() instanceof FilesFieldControllerBase) {
            model.mLocalFiles = new ArrayList<>(((FilesFieldControllerBase) getController()).createLocalFileModels(this));
        }
        return model;
    }

    /**
     * True when the content differs from the stored one, or the value was never stored.
     */
    boolean isChanged() {
        // FieldContent.equals compares every part, so a change to any single part (string, int,
        // real, attributes or refs) makes the value changed.
        return mSavedContent == null || !mSavedContent.equals(mContent);
    }

    void markSaved() {
        // A copy, so later edits to mContent or to its reference list do not move the snapshot.
        mSavedContent = new FieldContent(mContent);
    }

    public FieldTemplate getTemplate() {
        return mTemplate;
    }

    public FieldControllerBase getController() {
        return mTemplate.getController();
    }

    public FieldContent getContent() {
        return mContent;
    }

    public void replaceContent(FieldContent content) {
        // The snapshot is left as is, so isChanged then compares the new content with the stored
        // one.
        mContent = content;
    }

    public String getStringValue() {
        return getController().getStringValue(this);
    }

    public boolean isEmptyValue() {
        return getController().isEmptyValue(this);
    }

    public String getLibUUID() {
        return mTemplate.getLibUUID();
    }

    public int getNumber() {
        return mTemplate.getNumber();
    }

    /**
     * The value's attributes as the field type's attributes object, or null.
     */
    public Object getAttribute() {
        return getController().getAttributes(mContent);
    }

    /**
     * Null clears the attributes.
     */
    public void setAttributes(Object attributes) {
        getController().setAttributes(mContent, attributes);
    }

    /**
     * The cloud file whose original path is the given path, or null.
     */
    public FieldValueModel3.RemoteFileModel3 findRemoteFile(String path) {
        // Returns the first match, and a null path matches a file whose path is null.
        return mRemoteFiles.stream().filter(f -> Objects.equals(f.mPath, path)).findFirst().orElse(null);
    }

    /**
     * Forgets the cloud files whose path is not among the given paths still in use.
     */
    public void clearRemoteFiles(Set<String> usedPaths) {
        mRemoteFiles.removeIf(f -> !usedPaths.contains(f.mPath));
    }

    public void clearAllRemoteFiles() {
        mRemoteFiles.clear();
    }

    @Override
    public int compareTo(@NotNull EntryField o) {
        // Uses template order only, so fields of templates with the same order compare as equal.
        return mTemplate.compareTo(o.mTemplate);
    }
}
