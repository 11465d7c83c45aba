/*
 * Puts an imported CSV cell into a field's string content, encrypting it first when the field's
 * library has an encryptor, so imported text is stored the same way as text typed in.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Stores the text as the field's string content. In an encrypted library the text is stored
 * encrypted, as the string field does when it saves an edit.
 */
public class StringFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // The encryptor is looked up on every call from the library UUID of the field's template;
        // null means the text is stored as given.
        final CryptoHelper encryptor = LibraryCryptManager.INSTANCE.getEncryptor(field.getTemplate().getLibUUID());
        if (encryptor == null) {
            field.getContent().setStringContent(value);
        } else {
            try {
                field.getContent().setStringContent(encryptor.encrypt(value));
            } catch (CryptoHelperException e) {
                throw new FieldParseException("Can't encrypt value", e);
            }
        }
    }
}
