/*
 * A table cell for a files field, built on ObjectsTableCell. It gives each file button an
 * attachment icon, and its converter, opener and creator handle naming, opening and adding files.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.util.StringConverter;

/**
 * Table cell of a files field: one button per file, named by the converter. The add button asks
 * the creator for new files.
 */
public class FileTableCell<E extends Entry> extends ObjectsTableCell<E, URI> {

    public FileTableCell(StringConverter<URI> fileNameConverter,
                         IObjectOpener<E, URI> fileOpener,
                         Function<ObjectsTableCell<E, URI>, List<URI>> objectCreator) {
        super(fileNameConverter, fileOpener, objectCreator);
    }

    @Override
    protected Node createObjectNodeGraphics(E row, URI uri) {
        // A new ImageView is made for each button, because a node can have only one parent.
        return new ImageView("/images/toolbar/attach-16.png");
    }
}
