/*
 * A table cell for a contacts field, built on ObjectsTableCell. It shows each contact through its
 * title and opens it with the given opener. It turns off adding, so no creator is passed.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.ContactFieldController;
import com.ixvara.mementofx.utils.TextUtils;

/**
 * Table cell of a contacts field: one button per contact, named by the contact's name. Contacts
 * can't be added from the table.
 */
public class ContactTableCell<E extends Entry> extends ObjectsTableCell<E, ContactFieldController.ContactObject> {

    public ContactTableCell(IObjectOpener<E, ContactFieldController.ContactObject> contactOpener) {
        // The null creator goes with isSupportAddObject returning false below.
        super(TextUtils.creteStringConverter(ContactFieldController.ContactObject::getTitle), contactOpener, null);
    }

    @Override
    protected boolean isSupportAddObject() {
        return false;
    }
}
