/*
 * Turns text or script geolocations into map objects and hands the list to the saver callback
 * given to the constructor. Script geolocation chains are walked directly. Anything else becomes
 * text, which parse splits on the divider and reads as consecutive latitude and longitude pairs.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;
import com.lynden.gmapsfx.javascript.object.LatLong;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public class MapFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    private BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver;

    public MapFieldParser(BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver) {
        this.itemsSaver = itemsSaver;
    }

    @Override
    public void parseJavaScript(EntryField field, Object obj) throws FieldParseException {
        if(obj != null && obj instanceof JSGeolocations) {
            List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
            // Follows the next() chain until it ends, keeping each point's address with its
            // coordinates.
            for(JSGeolocations geo = (JSGeolocations)obj; geo != null; geo = geo.next()) {
                mapObjects.add(new MapFieldController.MapObject(new LatLong(geo.lat(), geo.lng()), geo.address()));
            }
            itemsSaver.accept(field, mapObjects);
        } else {
            parse(field, javaScriptObjectToString(obj), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String value, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) throws FieldParseException {
        List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
        // The divider is matched literally; a null value yields an empty list, which still reaches
        // the saver and so clears the locations.
        String[] entries = value != null ? value.split(Pattern.quote(options.divider)) : new String[0];
        for(int i = 0; i < entries.length; i++) {
            // With divider ";", the text "1;2;3;4" yields points (1,2) and (3,4), while "1;2;3"
            // drops the unpaired final token through the break.
            if(i + 1 < entries.length) {
                try {
                    // Rejoins the pair with a comma so fromLatLng splits it on ","; the i += 1
                    // plus the loop increment moves on two tokens.
                    mapObjects.add(MapFieldController.MapObject.fromLatLng(entries[i] + "," + entries[i + 1], ","));
                    i += 1;
                } catch (Exception e) {
                    // A pair that cannot be read aborts the whole parse, so the saver is not
                    // called and no partial list is stored.
                    throw new  IFieldParser.FieldParseException("Can't parse location: " + e.getLocalizedMessage(), e);
                }
            } else {
                break;
            }
        }
        itemsSaver.accept(field, mapObjects);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
