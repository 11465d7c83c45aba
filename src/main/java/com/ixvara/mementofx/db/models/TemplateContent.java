/*
 * Template content that also records which field it belongs to and which object owns it.
 * structureCopy sets both UUIDs to the new field's own UUID.
 */
package com.ixvara.mementofx.db.models;

/**
 * The content kept by a field template: the defaults and type options of the field, in the same
 * parts as an entry value. The owner is the field itself.
 */
public class TemplateContent extends FieldContent {
    private String mFieldUUID;
    private String mOwnerUUID;

    public TemplateContent() {
    }

    public void setFieldUUID(String fieldUUID) {
        mFieldUUID = fieldUUID;
    }

    public void setOwnerUUID(String ownerUUID) {
        mOwnerUUID = ownerUUID;
    }
}
