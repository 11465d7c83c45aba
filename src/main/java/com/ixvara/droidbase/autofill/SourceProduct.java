/*
 * Abstract base for one autofill search result. Subclasses fill the value map through addValue and
 * define the title, image URL and hint, while getValues feeds the AutoFillSourceField lookups.
 * toString returns the title, so a product placed in a list shows its title.
 */
package com.ixvara.droidbase.autofill;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result of an autofill source: the values it carries, keyed by source field, plus how it is
 * shown in the suggestion list. Each source decides which values give the title, image and hint.
 */
public abstract class SourceProduct {
    /**
     * Set through setId and null until a caller sets it.
     */
    private String id;
    /**
     * Insertion order is kept, so values print in the order the source added them.
     */
    private Map<String, Object> values = new LinkedHashMap<>();

    public abstract String getTitle();

    public abstract String getImageURL();

    public abstract String getHint();

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addValue(String key, Object value) {
        values.put(key, value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
