/*
 * Location-field table cell that only fixes the object type of ObjectsTableCell to
 * MapFieldController.MapObject; rendering, opening and adding all come from the superclass.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;
import java.util.function.Function;

import javafx.util.StringConverter;

/**
 * Table cell of a location field: one button per location. The add button asks the creator for
 * new locations.
 */
public class MapTableCell<E extends Entry> extends ObjectsTableCell<E, MapFieldController.MapObject> {

    /**
     * The three collaborators go to the superclass unchanged; the creator is handed the cell
     * itself and returns the list of locations to add.
     */
    public MapTableCell(StringConverter<MapFieldController.MapObject> nameConverter,
                        IObjectOpener<E, MapFieldController.MapObject> objectOpener,
                        Function<ObjectsTableCell<E, MapFieldController.MapObject>, List<MapFieldController.MapObject>> objectCreator) {
        super(nameConverter, objectOpener, objectCreator);
    }
}
