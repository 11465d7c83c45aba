/*
 * Builds the summary text lines shown for a set of entries from the aggregation settings stored as
 * JSON on field templates. The constructor parses each template's JSON into AggrItem objects,
 * pairs each with its template and sorts them by line and then align. calc then returns one
 * entry-count line followed by one line per item: it creates a fresh accumulator from the function
 * matching the item's code, feeds it that template's field from every entry and formats the
 * result. Functions are looked up in a static map keyed by code.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.aggr.functions.AvgAggrFunction;
import com.ixvara.mementofx.aggr.functions.DoubleAggrFunctionBase;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.aggr.functions.MaxAggrFunction;
import com.ixvara.mementofx.aggr.functions.MinAggrFunction;
import com.ixvara.mementofx.aggr.functions.SumAggrFunction;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AggrBuilder {

    public static class FieldAggrItem implements Comparable<FieldAggrItem> {
        AggrItem aggrItem;
        FieldTemplate template;

        /**
         * Creates a blank setting placed on the given line, with no template attached.
         */
        public FieldAggrItem(int order) {
            this.aggrItem = new AggrItem();
            this.aggrItem.setLineNumber(order);
        }

        public FieldAggrItem(AggrItem aggrItem, FieldTemplate template) {
            this.aggrItem = aggrItem;
            this.template = template;
        }

        @Override
        public int compareTo(FieldAggrItem o) {
            return this.aggrItem.getLineNumber() != o.aggrItem.getLineNumber() ? this.aggrItem.getLineNumber() - o.aggrItem.getLineNumber() :
                    this.aggrItem.getAlign() - o.aggrItem.getAlign() ;
        }

        public AggrItem getAggrItem() {
            return aggrItem;
        }

        public FieldTemplate getTemplate() {
            return template;
        }

        public FieldAggrItem setAggrItem(AggrItem aggrItem) {
            this.aggrItem = aggrItem;
            return this;
        }

        public FieldAggrItem setTemplate(FieldTemplate template) {
            this.template = template;
            return this;
        }
    }

    /**
     * Keyed by each function's code ("sum", "max", "min", "avg"); toMap throws at class load if
     * two functions share a code, so any new function needs its own code.
     */
    private static Map<String, IAggrFunction> functionsMap = Arrays.asList(new DoubleAggrFunctionBase[]{new SumAggrFunction(), new MaxAggrFunction(), new MinAggrFunction(), new AvgAggrFunction()})
            .stream().collect(Collectors.toMap(IAggrFunction::getCode, f -> f));

    private List<FieldAggrItem> aggrItems;

    /**
     * Templates with empty aggregation JSON are skipped; one template may yield several items,
     * since its JSON holds an array of settings.
     */
    public AggrBuilder(Collection<FieldTemplate> templates) {
        this.aggrItems = templates.stream().filter(t -> !StringUtils.isEmpty(t.getAggrJson()))
                .flatMap(t -> Arrays.stream(ModelUtils.gson.fromJson(t.getAggrJson(), AggrItem[].class)).map(a -> new FieldAggrItem(a, t)))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Returns the functions that the template's controller accepts, in the map's iteration order
     * rather than declaration order; a null template gives an empty list.
     */
    public static List<IAggrFunction> listSupportedFunctions(FieldTemplate template) {
        return template != null ? functionsMap.values().stream().filter(f -> f.isSupport(template.getController()))
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    public static IAggrFunction<?> getFunctionByCode(String code) {
        return functionsMap.get(code);
    }

    public List<FieldAggrItem> getAggrItems() {
        return aggrItems;
    }

    /**
     * The first line is always the pluralized entry count, even when there are no entries or no
     * items.
     */
    public List<String> calc(Collection<Entry> entries) {
        ArrayList<String> result = new ArrayList<>();
        result.add(TextUtils.plural("entries.count", entries.size()));

        // Items whose function code has no match in the map are dropped, so the result may hold
        // fewer lines than items.
        result.addAll(this.aggrItems.stream()
                .filter(a -> functionsMap.containsKey(a.aggrItem.getFunctionCode()))
                .map(a -> {
                    IAggrFunction function = functionsMap.get(a.aggrItem.getFunctionCode());
                    // Each item gets its own accumulator so that items sharing a function do not
                    // mix values.
                    Object accumObject = function.createAccumulateObject();
                    entries.stream().forEach(e -> {
                        function.accumulate(accumObject, e.getField(a.template.getUuid()));
                    });

                    StringBuilder text = new StringBuilder();
                    // A non-empty title is joined to the value with a single space.
                    if (!StringUtils.isEmpty(a.aggrItem.getDisplayableTitle())) {
                        text.append(a.aggrItem.getDisplayableTitle()).append(" ");
                    }

                    text.append(function.getTextResult(accumObject, a.template, a.aggrItem.getResultFormat()));
                    return text.toString();
                }).collect(Collectors.toList()));


        return result;
    }
}
