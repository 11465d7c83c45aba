/*
 * Describes one field of a library and round-trips through JSON: toJson and createModel write it,
 * and create reads it back. The controller is transient, so create calls setController after
 * parsing to look it up again from the type code. Entry values point to a field by its number,
 * while order decides how fields sort. Options, dependencies, aggregation and autofill are held as
 * raw JSON strings for other code to read. The calendar role is stored as an ordinal into
 * CalendarRoles.
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A field of a library: its identity, type, flags, options and template content. Templates are
 * kept as JSON (Gson); the field type is stored by its code and its controller is looked up from
 * that code. Templates sort by their order in the library.
 */
public class FieldTemplate implements Comparable<FieldTemplate>, ITitledObject {

    /**
     * Shows the title; it cannot turn text back into a template.
     */
    public static final StringConverter<FieldTemplate> stringConverter = TextUtils.creteStringConverter(FieldTemplate::getTitle);

    private String mTemplateUUID;
    private String mLibUUID;
    private String mTitle;
    private int mNumber;
    private int mOrder;
    private String mType;
    private boolean mRequired;
    private boolean mUnique;
    private boolean mReadonly;
    private String mHint;
    /**
     * Field initializers like this one and mDisplayTitle also apply to JSON that lacks the key,
     * because Gson builds objects through the no-argument constructor.
     */
    private FieldUsage mUsage = FieldUsage.NOT_USAGE;
    private boolean mEntryColor;
    private boolean mDisplayTitle = true;
    /**
     * Ordinal of the field's CalendarRoles; 0 is no role.
     */
    private int mWeekEventTime;
    private String mOptionsJson;
    private String mDependJson;
    private String mAggrJson;
    private String mAutofillJson;
    private List<TemplateContent> mContents = new ArrayList<>();

    /**
     * Not written to JSON; rebuilt from mType by setController.
     */
    private transient FieldControllerBase mController;

    /**
     * Used by Gson when reading; it keeps the defaults set by the field initializers.
     */
    private FieldTemplate() {
    }

    /**
     * A template with no type, e.g. the pseudo field "creation date" of the sort dialog.
     */
    public FieldTemplate(String uuid, String title) {
        // Type, controller and contents stay unset, so getContent throws IndexOutOfBoundsException
        // and getController returns null for such a template.
        mTemplateUUID = uuid;
        mTitle = title;
    }

    /**
     * A new field of the given type, with the type's default template content.
     */
    public FieldTemplate(String uuid, String title, FieldControllerBase controller, String libUUID) {
        mTemplateUUID = uuid;
        mTitle = title;
        mLibUUID = libUUID;
        mController = controller;
        mType = controller.getCode();
        // The default template content is built with the new field's UUID.
        mContents.add(controller.createDefaultTemplateContent(uuid));
    }

    /**
     * Reads a template written by toJson. A type code no controller knows leaves the controller
     * null.
     */
    public static FieldTemplate create(Gson gson, String json) {
        FieldTemplate template = gson.fromJson(json, FieldTemplate.class);
        // Needed because the controller is transient and Gson leaves it null.
        template.setController();
        return template;
    }

    public static FieldTemplate create(Gson gson, FieldTemplateModel3 model) {
        return create(gson, model.mJson);
    }

    public String toJson() {
        // Writes through the shared ModelUtils.gson, not the Gson passed to create.
        return ModelUtils.gson.toJson(this);
    }

    /**
     * The stored form; it is never marked deleted.
     */
    public FieldTemplateModel3 createModel() {
        FieldTemplateModel3 model = new FieldTemplateModel3();
        model.mTemplateUUID = mTemplateUUID;
        // Always false here.
        model.mDeleted = false;
        model.mJson = toJson();
        return model;
    }

    public FieldControllerBase getController() {
        return mController;
    }

    /**
     * Looks the controller up again from the stored type code.
     */
    public void setController() {
        mController = FieldControllerBase.getController(mType);
    }

    public String getUuid() {
        return mTemplateUUID;
    }

    public void setUuid(String uuid) {
        mTemplateUUID = uuid;
    }

    public String getLibUUID() {
        return mLibUUID;
    }

    public void setLibUUID(String libUUID) {
        mLibUUID = libUUID;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * The field number, which entry values refer to. Boxed, so List.remove(getNumber()) removes
     * by value.
     */
    public Integer getNumber() {
        // The int field is boxed on return, so callers get a new or cached Integer and never null.
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public TemplateContent getContent() {
        // The first content; an empty list throws IndexOutOfBoundsException.
        return mContents.get(0);
    }

    public List<TemplateContent> getContents() {
        return mContents;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(Boolean required) {
        // The Boolean is unboxed into the primitive field, so a null argument throws
        // NullPointerException; setUnique and setReadonly behave the same.
        mRequired = required;
    }

    public boolean isUnique() {
        return mUnique;
    }

    public void setUnique(Boolean unique) {
        mUnique = unique;
    }

    public boolean isReadonly() {
        return mReadonly;
    }

    public void setReadonly(Boolean readonly) {
        mReadonly = readonly;
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    public FieldUsage getUsage() {
        return mUsage;
    }

    public void setUsage(FieldUsage usage) {
        mUsage = usage;
    }

    public boolean isHidden() {
        return mUsage == FieldUsage.HIDDEN;
    }

    /**
     * True for the field whose value is the entry's icon in lists.
     */
    public boolean isIcon() {
        return mUsage == FieldUsage.USAGE_IN_ICON;
    }

    public boolean isEntryColor() {
        return mEntryColor;
    }

    public void setEntryColor(boolean entryColor) {
        mEntryColor = entryColor;
    }

    /**
     * Whether the title is shown next to the value, e.g. for relation attributes.
     */
    public boolean isDisplayTitle() {
        return mDisplayTitle;
    }

    public CalendarRoles getCalendarRole() {
        // The stored int indexes CalendarRoles.values(); a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        return CalendarRoles.values()[mWeekEventTime];
    }

    /**
     * Sets the calendar role by its CalendarRoles ordinal; 0 removes the role.
     */
    public void setWeekEventTime(int calendarRoleOrdinal) {
        mWeekEventTime = calendarRoleOrdinal;
    }

    public String getOptionsJson() {
        return mOptionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        mOptionsJson = optionsJson;
    }

    public String getDependJson() {
        return mDependJson;
    }

    public void setDependJson(String dependJson) {
        mDependJson = dependJson;
    }

    public boolean isHaveDepend() {
        // Null and the empty string both mean no dependency.
        return StringUtils.isNotEmpty(mDependJson);
    }

    public String getAggrJson() {
        return mAggrJson;
    }

    public void setAggrJson(String aggrJson) {
        mAggrJson = aggrJson;
    }

    public String getAutofillJson() {
        return mAutofillJson;
    }

    public void setAutofillJson(String autofillJson) {
        mAutofillJson = autofillJson;
    }

    @Override
    public int compareTo(@NotNull FieldTemplate o) {
        // Templates with the same order compare as equal even when they are different fields.
        return Integer.compare(mOrder, o.mOrder);
    }

    @Override
    public String toString() {
        // Returns the title, which is null if none was set.
        return mTitle;
    }
}
