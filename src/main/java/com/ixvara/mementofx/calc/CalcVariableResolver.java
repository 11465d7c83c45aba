package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.utils.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableDouble;

public class CalcVariableResolver implements VariableResolver {

    /**
     * Lookup data for one link field. `prefix` is the link field's escaped title; `templates` maps
     * escaped titles of the linked library's fields, and `attrTemplates` does the same for the
     * link's relation attributes.
     */
    private static class RefField {
        private String prefix;
        private EntryField instance;
        private Map<String, FieldTemplate> templates;
        private String libUUID;
        private Map<String, FieldTemplate> attrTemplates;
    }

    private Map<String, EntryField> fields = new HashMap<>();
    private List<RefField> refsFields = new ArrayList<>();

    public void addField(String calcFieldName, EntryField field){
        fields.put(calcFieldName, field);
    }

    public void addRefField(EntryField instance) {
        RefField ref = new RefField();
        ref.prefix = escapeVariableName(instance.getTemplate());
        ref.instance = instance;
        ref.libUUID = LinkToEntryFieldController.getSlaveLibraryUUID(instance.getTemplate());
        ref.templates = ModelUtils.getFields(ref.libUUID).stream().
                collect(Collectors.toMap(this::escapeVariableName, t -> t, (t1,t2) -> t2));

        ref.attrTemplates = ((LinkToEntryFieldController)instance.getTemplate().getController()).
                getAttributeTemplates(instance.getTemplate()).stream().
                collect(Collectors.toMap(this::escapeVariableName, t -> t, (t1,t2) -> t2));

        refsFields.add(ref);
    }

    public void clear(){
        fields.clear();
        refsFields.clear();
    }

    private String escapeVariableName(FieldTemplate t){
        return CalcEvaluator.escapeVariableName(t.getTitle());
    }

    private static boolean isPrefixEnd(String name, int pos){
        // Requires a ref marker right after the prefix, so link "item" doesn't capture "items.x":
        // position 4 holds 's'.
        return pos < name.length() && ".@?:".indexOf(name.charAt(pos)) >= 0;
    }

    @Override
    public String resolveVariable(String variableName) throws FunctionException {
        // Lowercased to match names as `escapeVariableName` stores them.
        variableName = variableName.toLowerCase();

        EntryField fieldVar = fields.get(variableName);
        // Bound plain fields are checked before refs.
        if (fieldVar != null){
            return CalcEvaluator.getCalcVariableValue(fieldVar);
        }

        for(RefField field : refsFields){
            if (variableName.startsWith(field.prefix) && variableName.indexOf('.') >= 0
                    && isPrefixEnd(variableName, field.prefix.length())){
                return resolveRefsVariable(variableName, field);
            } else if (variableName.equals(field.prefix+"@size")){
                return String.valueOf(getRefFieldItems(field).size());
            } else if (variableName.startsWith(field.prefix)){
                FieldTemplate attrTemplate = findRefsAttribute(field, variableName);
                if (attrTemplate != null){
                    return resolveRefsAttribute(variableName, field, attrTemplate);
                }
            }
        }

        // Null when neither a bound field nor any ref yields a value.
        return null;
    }

    private String resolveRefsAttribute(String variableName, RefField field, FieldTemplate attrTemplate) {
        Integer index = null;
        // The index is searched between '@' and the next '?' or, failing that, ':'. With no '@' or
        // nothing found, index 0 is used.
        if (variableName.contains("@")) {
            index = NumberUtils.searchIntegerBetweenChars(variableName, '@', '?');
            if (index == null) {
                index = NumberUtils.searchIntegerBetweenChars(variableName, '@', ':');
            }
        }


        return resolveRefsAttribute(field, attrTemplate, index != null ? index : 0);
    }

    private String resolveRefsAttribute(RefField field, FieldTemplate attrTemplate, int index) {
        // Attributes come from the link field's own content, addressed by position in its link
        // list.
        LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes)field.instance.getTemplate().getController().getAttributes(field.instance.getContent());
        if (attributes != null) {
            FieldContent attrContent = attributes.getAttributeContent(index, attrTemplate, null);
            if (attrContent != null) {
                return CalcEvaluator.getCalcVariableValue(new EntryField(attrTemplate, attrContent));
            }
        }

        // When there are no attributes, or no content at that index, empty numeric attributes give
        // "0" and others give ''.
        return attrTemplate.getController() instanceof IFieldDoubleValue ? "0" : "''";
    }

    private FieldTemplate findRefsAttribute(RefField f, String variableName) {
        for(String n : f.attrTemplates.keySet()){
            // Matched by suffix, so the first key in the map's iteration order whose title ends
            // the name is taken.
            if (variableName.endsWith("?"+n)) {
                return f.attrTemplates.get(n);
            } else if (variableName.endsWith(":"+n)) {
                return f.attrTemplates.get(n);
            }
        }

        return null;
    }

    private String resolveRefsVariable(String variableName, RefField field) throws FunctionException {
        String[] path = variableName.split("\\.");
        // Exactly one dot is allowed; "a.b.c" gives null.
        if (path.length != 2) return null;

        List<Entry> entries = getRefFieldItems(field);
        FieldTemplate template = field.templates.get(path[1]);
        // An unknown field of the linked library is an error rather than null.
        if (template == null) throw new FunctionException("Can not resolve ref variable with name equal to \""+ variableName +"\".");

        int index = 0;
        if (path[0].contains("@")){
            String indexStr = path[0].substring(path[0].lastIndexOf('@')+1);
            if (refAggFunctionMap.containsKey(indexStr))  {
                List<String> values = new ArrayList<>();
                for(int i=0;i<entries.size();i++){
                    values.add(getRefValueByIndex(variableName, entries, i, template));
                }
                return refAggFunctionMap.get(indexStr).aggregate(values, template);
            }
            try {
                // A non-numeric suffix leaves index 0, the first linked entry.
                index = Integer.parseInt(indexStr);
            } catch (NumberFormatException ignored){
            }
        }
        // An index past the end, or no links at all, gives the empty value for the field's type.
        if (entries.size() > index){
            return getRefValueByIndex(variableName, entries, index, template);
        }

        return template.getController() instanceof IFieldDoubleValue ? "0" : "''";
    }

    /**
     * Aggregate names recognised after '@' in a ref path; the instances are shared, so they keep
     * no state.
     */
    private static final Map<String, IRefAggregationFunction> refAggFunctionMap = new HashMap<>();
    static{
        refAggFunctionMap.put("sum", new SumRefAggregationFunction());
        refAggFunctionMap.put("avg", new AvgRefAggregationFunction());
        refAggFunctionMap.put("min", new MinRefAggregationFunction());
        refAggFunctionMap.put("max", new MaxRefAggregationFunction());
    }

    private static abstract class RefAggregationFunctionBase implements IRefAggregationFunction {

        @Override
        public String aggregate(List<String> values, FieldTemplate template) {
            // A fresh accumulator per call keeps the shared instances free of state between calls.
            final Object accumObject = createAccumObject(template);

            for(String v : values){
                try{
                    // A value that doesn't parse as a number is skipped instead of failing the
                    // whole aggregate.
                    aggregate(v, accumObject);
                } catch (NumberFormatException ignored){}
            }

            // Joined text is quoted again, as a text value of a calculation is. Min and max without
            // any number give 0, as the others do.
            if (accumObject instanceof StringBuilder) return "'" + accumObject + "'";
            return accumObject instanceof MutableDouble && ((MutableDouble) accumObject).isNaN() ? "0.0" : accumObject.toString();
        }

        protected abstract void aggregate(String v, Object accumObject) throws NumberFormatException;

        protected Object createAccumObject(FieldTemplate template) {
            // Numbers sum from 0, while text fields collect into a builder.
            return template.getController() instanceof IFieldDoubleValue ? new MutableDouble(0) : new StringBuilder();
        }

        /**
         * For min and max: no number yet (NaN), so the first value is taken whatever its sign.
         */
        protected Object createEmptyAccumObject(FieldTemplate template) {
            return template.getController() instanceof IFieldDoubleValue ? new MutableDouble(Double.NaN) : new StringBuilder();
        }
    }

    public static class SumRefAggregationFunction extends RefAggregationFunctionBase {

        @Override
        protected void aggregate(String v, Object accumObject) {
            // Text values arrive quoted, so their quotes are stripped before joining with spaces:
            // 'a' and 'b' give 'a b'.
            if (accumObject instanceof MutableDouble) {
                 ((MutableDouble) accumObject).add(Double.valueOf(v));
            } else if (accumObject instanceof StringBuilder) {
                StringBuilder stringBuilder = (StringBuilder) accumObject;
                if (stringBuilder.length() > 0) stringBuilder.append(" ");
                stringBuilder.append(StringUtils.unwrap(v, '\''));
            }
        }
    }

    public static class MinRefAggregationFunction extends  RefAggregationFunctionBase {

        @Override
        protected Object createAccumObject(FieldTemplate template) {
            return createEmptyAccumObject(template);
        }

        @Override
        protected void aggregate(String v, Object accumObject) {
            // Only numeric fields take part; for text fields the result is ''.
            if (accumObject instanceof MutableDouble) {
                Double value = Double.valueOf(v);
                MutableDouble mutableDouble =  (MutableDouble) accumObject;
                if (mutableDouble.isNaN() || value < mutableDouble.getValue()){
                    mutableDouble.setValue(value);
                }
            }
        }
    }

    public static class MaxRefAggregationFunction extends  RefAggregationFunctionBase {

        @Override
        protected Object createAccumObject(FieldTemplate template) {
            return createEmptyAccumObject(template);
        }

        @Override
        protected void aggregate(String v, Object accumObject) {
            if (accumObject instanceof MutableDouble) {
                Double value = Double.valueOf(v);
                MutableDouble mutableDouble =  (MutableDouble) accumObject;
                if (mutableDouble.isNaN() || value > mutableDouble.getValue()){
                    mutableDouble.setValue(value);
                }
            }
        }
    }

    public static class AvgRefAggregationFunction extends SumRefAggregationFunction {

        @Override
        public String aggregate(List<String> values, FieldTemplate template) {
            // Divides the sum by the count of all values, skipped ones included, so a sum of 9
            // over 3 values gives "3.0". A text sum doesn't parse and comes back as the joined
            // text.
            String v = super.aggregate(values, template);
            try{
                Double sum = Double.valueOf(v);
                return values.size() > 0 ? String.valueOf(sum/values.size()) : "0";
            } catch (NumberFormatException ignored){}
            return v;
        }
    }

    private String getRefValueByIndex(String variableName, List<Entry> entries, int index, FieldTemplate template) throws FunctionException {
        // The field is looked up by template number; a linked entry without it is an error.
        EntryField refField = entries.get(index).getField(template.getNumber());
        if (refField == null) throw new FunctionException("Can not resolve ref instance with name equal to \""+ variableName +"\".");
        return CalcEvaluator.getCalcVariableValue(refField);
    }

    private List<Entry> getRefFieldItems(RefField field) {
        // Linked entries as the link's controller returns them for this field and library.
        return ((LinkToEntryFieldController)field.instance.getTemplate().getController()).getEntries(field.instance, field.libUUID);
    }

    /**
     * Collects one value per linked entry for an index-free path such as "items.price" or
     * "items?qty". It returns the template that describes those values, and throws when no ref
     * matches.
     */
    public FieldTemplate resolveVariableArray(String path, List<String> resultCollector) throws FunctionException {

        for(RefField f : refsFields){
            if (path.startsWith(f.prefix + ".")){
                // Everything after the prefix and dot is the escaped field title, so "items.price"
                // looks up "price".
                final FieldTemplate template = f.templates.get(path.substring(f.prefix.length() + 1));
                if (template == null) throw new FunctionException("Can not resolve ref variable with name equal to \""+ path +"\".");

                List<Entry> entries = getRefFieldItems(f);
                for(int i=0;i<entries.size();i++){
                    resultCollector.add(getRefValueByIndex(path, entries, i, template));
                }

                return template;

            } else if (path.startsWith(f.prefix + "?") || path.startsWith(f.prefix + ":")) {
                FieldTemplate attrTemplate = findRefsAttribute(f, path);
                if (attrTemplate == null) throw new FunctionException("Can not resolve ref variable with name equal to \""+ path +"\".");

                List<Entry> entries = getRefFieldItems(f);
                for(int i=0;i<entries.size();i++){
                    // Uses the attribute stored at the linked entry's position in the ref list, since
                    // links whose entry is gone are left out of entries.
                    resultCollector.add(resolveRefsAttribute(f, attrTemplate, f.instance.getContent().getRefs().indexOf(entries.get(i).getUUID())));
                }

                return attrTemplate;
            }
        }

        throw new FunctionException("Can not resolve ref variable with name equal to \""+ path + "\".");
    }

    public interface IRefAggregationFunction {
        String aggregate(List<String> values, FieldTemplate template);
    }
}
