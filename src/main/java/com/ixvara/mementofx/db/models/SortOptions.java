/*
 * An ordered list of sort keys, each paired with a direction. A key is a field template UUID or
 * one of two special keys, for creation date or manual order. createComparator turns the list into
 * one chained comparator over entries, taking each comparator from a sample entry, and falls back
 * to creation-date order when no key is usable. Instances are serializable and copyable through
 * the copy constructor.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

public class SortOptions implements Serializable,Cloneable {
    public static final int SORT_ASC = 1;
    public static final int SORT_DESC = 2;

    public static final String SORT_BY_CREATION_DATE = "sort_by_date";
    public static final String SORT_MANUALLY = "sort_manually";

    /**
     * List order is priority order: later pairs only break ties left by earlier ones.
     */
    private List<Pair<String, Integer>> sort = new ArrayList<>();

    /**
     * Builds new pairs in a new list, so changing the copy's list does not affect the source.
     */
    public SortOptions(SortOptions options) {
        options.sort.stream().forEach(p -> {
            sort.add(new Pair<>(p.getKey(), p.getValue()));
        });
    }

    public SortOptions() {

    }

    public List<Pair<String, Integer>> getSort() {
        return sort;
    }

    /**
     * Returns null when the field is not among the sort keys.
     */
    public Integer getSortOrder(FieldTemplate field) {
        return findSortField(field).map(Pair::getValue).orElse(null);
    }

    public boolean isExists(FieldTemplate field) {
        return findSortField(field).isPresent();
    }

    private Optional<Pair<String, Integer>> findSortField(FieldTemplate field) {
        return sort.stream().filter(p -> p.getKey().equals(field.getUuid())).findFirst();
    }

    public Set<String> getUsedFieldUUIDs() {
        return sort.stream().map(Pair::getKey).collect(Collectors.toSet());
    }

    /**
     * Example: [(sort_by_date, 2), (uuidX, 1)] gives creation date descending, then field X
     * ascending as a tiebreak.
     */
    public Comparator<Entry> createComparator(Entry firstEntry, Map<String, FieldTemplate> templates) {
        Comparator<Entry> comparator = null;
        for (Pair<String, Integer> s : sort) {
            // Only SORT_DESC reverses; any other value sorts ascending.
            boolean reverseSort = (s.getValue().intValue() == SORT_DESC);
            if (SORT_BY_CREATION_DATE.equals(s.getKey())) {
                comparator = appendComparator(comparator, firstEntry.getCreationDateComparator(), reverseSort);
            } else if (SORT_MANUALLY.equals(s.getKey())) {
                // Manual order ignores the stored direction.
                comparator = appendComparator(comparator, firstEntry.getManualOrderComparator(), false);
            }else {
                FieldTemplate fieldTemplate = templates.get(s.getKey());
                // Keys that match no template are skipped, for example a field no longer present
                // in the map.
                if (fieldTemplate == null) {
                    continue;
                }
                Comparator<Entry> fieldComparator = firstEntry.getFieldComparator(fieldTemplate.getController(), s.getKey());
                comparator = appendComparator(comparator, fieldComparator, reverseSort);
            }
        }

        // With an empty list or only skipped keys, entries sort by creation date ascending.
        return comparator != null ? comparator : firstEntry.getCreationDateComparator();
    }

    private Comparator<Entry> appendComparator(Comparator<Entry> comparator, Comparator<Entry> fieldComparator, boolean reverseSort) {
        if (reverseSort) {
            fieldComparator = fieldComparator.reversed();
        }

        // thenComparing adds the new comparator as a tiebreak after the existing chain.
        return comparator == null ? fieldComparator : comparator.thenComparing(fieldComparator);
    }

    public boolean isSortManually() {
        // Manual sorting counts only when it is the first key.
        return sort.size() > 0 && SORT_MANUALLY.equals(sort.get(0).getKey());
    }
}
