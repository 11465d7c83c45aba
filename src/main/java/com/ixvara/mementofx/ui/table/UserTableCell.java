/*
 * Users-field table cell that fixes ObjectsTableCell to UserFieldController.UserObject and builds
 * the converter itself, so callers pass only an opener and a creator.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.function.Function;

/**
 * Table cell of a users field: one button per user, named by the user's display name. The add
 * button asks the creator for users.
 */
public class UserTableCell<E extends Entry> extends ObjectsTableCell<E, UserFieldController.UserObject> {

    public UserTableCell(IObjectOpener<E, UserFieldController.UserObject> userOpener,
                         Function<ObjectsTableCell<E, UserFieldController.UserObject>, List<UserFieldController.UserObject>> usersCreator) {
        // The converter from creteStringConverter shows a null user as empty text and throws if
        // asked to parse text.
        super(TextUtils.creteStringConverter(UserFieldController.UserObject::getTitle), userOpener, usersCreator);
    }
}
