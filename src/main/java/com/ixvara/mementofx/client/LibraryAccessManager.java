/*
 * Decides what the current user may do in one library and with a set of its entries: read, create,
 * edit and delete records, and see or edit each field. The library owner, found by matching the
 * owner name with the logged-in user name, gets true for every action, though hidden fields still
 * apply. Other users are judged by a LibraryRightModel3 held in a property, so the BooleanBindings
 * returned by the can methods recompute when setRight replaces it. canEdit and canDelete also
 * recompute when the entries list changes.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.math.NumberUtils;

public class LibraryAccessManager {

    /**
     * A property so that bindings made from it follow setRight; a null value means no right is
     * known, and every non-owner action check then yields false.
     */
    private SimpleObjectProperty<LibraryRightModel3> right;
    /**
     * The logged-in user name, read once at construction.
     */
    private String user;
    /**
     * The entries that edit and delete checks apply to; the default empty list makes codes 2 and 3
     * fail while code 1 still allows.
     */
    private ObservableList<Entry> entries;

    private String owner;

    public LibraryAccessManager(String libUUID) {
        // The library must already be stored locally, since the delegated constructor reads its
        // owner and right.
        this(Database.DB.libraries().get(libUUID));
    }

    public LibraryAccessManager(LocalLibrary library) {
        this(library, FXCollections.emptyObservableList());
    }

    public LibraryAccessManager(LocalLibrary library, ObservableList<Entry> entries) {
        this.owner = library.getOwner();
        this.right = new SimpleObjectProperty<LibraryRightModel3>(library.getRight());
        this.user = MementoAPI.GET.getUserName();
        this.entries = entries;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right.setValue(right);
    }

    /**
     * A plain string comparison; the can methods test it once when building a binding, so an
     * owner's bindings are constant true.
     */
    public boolean isOwner() {
        return owner.equals(user);
    }

    public BooleanBinding canRead() {
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        // Reading needs mRead to be any non-zero value, while write and delete test specific
        // codes.
        return Bindings.createBooleanBinding(() -> (
                (right.getValue() != null) && (right.getValue().mRead != 0)), right);
    }

    public BooleanBinding canCreate() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }
        return Bindings.createBooleanBinding(() -> (
                right.getValue() != null) && (right.getValue().mCreate), right);
    }

    public BooleanBinding canEditAny() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }
        // Only code 1 counts here, because codes 2 and 3 depend on particular entries and are
        // handled by canEdit.
        return Bindings.createBooleanBinding(() -> (
                (right.getValue() != null) && (right.getValue().mWrite == 1)), right);
    }

    public BooleanBinding canEdit() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }
        // Example: with mWrite 2 and two entries, one written by another author, isMyItems returns
        // false and the binding is false. With code 3 every entry must satisfy a write condition.
        return Bindings.createBooleanBinding(() -> {
            if (right.getValue() != null) {
                if (right.getValue().mWrite == 1) //allow all write
                    return true;
                if ((right.getValue().mWrite == 2) && (entries.size() > 0) && (isMyItems())) //me write
                    return true;
                if ((right.getValue().mWrite == 3) && (entries.size() > 0) && isConditionTrue("write"))
                    return true;
            }
            return false;
        }, right, entries);
    }

    /**
     * An entry with a null author counts as not the user's; an empty list returns true, so callers
     * also check the size.
     */
    private boolean isMyItems() {
        for (Entry i : entries) {
            if (i.getAuthor() == null || !i.getAuthor().equals(user)) {
                return false;
            }
        }
        return true;
    }

    public BooleanBinding canDelete() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }
        // Uses the same codes as canEdit, read from mDelete and from conditions of type "delete".
        return Bindings.createBooleanBinding(() -> {
            if (right.getValue() != null) {
                if (right.getValue().mDelete == 1)
                    return true;
                if ((right.getValue().mDelete == 2) && (entries.size() > 0) && (isMyItems()))
                    return true;
                if ((right.getValue().mDelete == 3) && (entries.size() > 0) && isConditionTrue("delete"))
                    return true;
            }
            return false;
        }, right, entries);
    }

    public boolean isFieldVisible(FieldTemplate field) {
        return isFieldVisible(field, false);
    }

    /**
     * Hidden fields are dropped first, even for the owner, unless displayHidden is true. For a
     * non-owner, a field with no per-field entry is visible, and one with an entry is visible only
     * when its right is 1.
     */
    public boolean isFieldVisible(FieldTemplate field, boolean displayHidden) {
        if (!displayHidden && field.isHidden()) {
            return false;
        }
        if (!isOwner() && (right.getValue() != null)) {
            FieldRightModel3 fieldPemission = right.getValue().findFieldByNumber(field.getNumber());
            return (fieldPemission == null) || (fieldPemission.getRight() == 1);
        }
        return true;
    }

    public boolean isFieldVisible(EntryField field) {
        return isFieldVisible(field.getTemplate());
    }

    /**
     * Stricter than visibility: a hidden field is never editable, and for a non-owner any
     * per-field entry, whatever its value, makes the field read-only.
     */
    public boolean isFieldEditable(FieldTemplate field) {
        if (field.isHidden()) {
            return false;
        }
        if (!isOwner() && (right.getValue() != null)) {
            FieldRightModel3 fp = right.getValue().findFieldByNumber(field.getNumber());
            return fp == null;
        }
        return true;
    }

    public boolean isFieldEditable(EntryField field) {
        return isFieldEditable(field.getTemplate());
    }

    public static LibraryAccessManager get(String libUUID) {
        LocalLibrary library = Database.DB.libraries().get(libUUID);
        return new LibraryAccessManager(library);
    }

    public Collection<FieldTemplate> visibleFields(Collection<FieldTemplate> fields, boolean displayHidden) {
        return fields.stream().filter(f -> isFieldVisible(f, displayHidden)).collect(Collectors.toList());
    }

    /**
     * This form always hides hidden fields and keeps each field's original map key.
     */
    public Map<String, FieldTemplate> visibleFields(Map<String, FieldTemplate> fields) {
        return fields.entrySet().stream().filter(f -> isFieldVisible(f.getValue())).
                collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * We have permission with conditions
     * 1 - all conds have true
     * 2 - any items is your fields userList & etc
     *
     * @param rightType single condition or all condition have same right
     * @return true, if is your items
     */
    private boolean isConditionTrue(String rightType) {
        // Every entry must pass, and an entry passes when at least one condition of rightType
        // holds for it. An entry with no such conditions fails: with conditions A and B, one entry
        // passing A and another passing neither gives false.
        for (Entry item : entries) {
            boolean haveTrueCondition = false;
            for (RightConditionModel3 c : right.getValue().getConditionsByRight(rightType)) {
                if (isConditionTrue(c, item)) {
                    haveTrueCondition = true;
                    break;
                }
            }
            if (!haveTrueCondition) {
                return false;
            }
        }
        return true;
    }

    private boolean isConditionTrue(RightConditionModel3 c, Entry item) {
        // The condition text is read as a field number, and non-numeric text becomes -1. The
        // condition holds only when that field exists, is non-empty and is a user field that
        // contains the current user.
        EntryField field = item.getField(NumberUtils.toInt(c.getCondition(), -1));
        if (field != null && !field.isEmptyValue() &&
                field.getController() instanceof UserFieldController) {
            return ((UserFieldController) field.getController()).isContainsUser(field, user);
        }
        return false;
    }

    /**
     * Builds a throwaway manager over a one-entry list so canEdit judges only this entry, reads
     * that binding once, and also requires the field to be editable.
     */
    public static boolean isEditable(Entry entry, FieldTemplate fieldTemplate){
        LibraryAccessManager lam = new LibraryAccessManager(Database.DB.libraries().get(entry.getLibUUID()),
                                                        FXCollections.observableArrayList(entry));
        return lam.canEdit().get() && lam.isFieldEditable(fieldTemplate);
    }

}
