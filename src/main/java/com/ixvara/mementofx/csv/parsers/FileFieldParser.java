/*
 * Splits the cell on commas, turns each non-empty token into a URI, has the files controller
 * adjust it for saving, and stores the results as the field's string content.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads comma-separated files: URLs ("https://...") are kept as they are, anything else is taken
 * as a local path. Local files are copied into the library's file storage, as when they are added
 * in the editor. The URIs are stored one per line.
 */
public class FileFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    /**
     * A scheme followed by "://" marks a URL; a Windows path like C:\dir\a.txt has no "//" after
     * the colon, so it is treated as a file.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        FilesFieldControllerBase controller = (FilesFieldControllerBase) field.getTemplate().getController();
        List<String> uris = new ArrayList<>();
        for (String token : value != null ? value.split(",") : new String[0]) {
            String path = token.trim();
            // Blank tokens are skipped, so "a.txt,,b.txt" yields two files.
            if (path.isEmpty()) {
                continue;
            }
            URI uri;
            try {
                uri = URL_PATTERN.matcher(path).find() ? new URI(path) : new File(path).toURI();
            } catch (URISyntaxException e) {
                // One bad URL aborts the whole cell before the content is set, so the field keeps
                // its old value.
                throw new FieldParseException("Can't parse file: " + path, e);
            }
            uris.add(controller.customizeURIForSave(field, uri).toString());
        }
        // A cell with no files leaves null content rather than an empty string.
        field.getContent().setStringContent(uris.isEmpty() ? null : String.join("\n", uris));
    }
}
