/*
 * Provides a named JEval function that aggregates values of referenced fields through a supplied
 * aggregation callback. With one argument, it resolves that reference to a list of values and
 * aggregates them directly. With several, each argument naming a field (one containing '.', '?' or
 * ':') is resolved to a list, and the lists are combined element by element. The last argument
 * chooses the pair operation: @mul by default, or @add, @sub or @div. The combined list is then
 * aggregated using the first resolved field's template, and the operation table is static and
 * shared by all instances.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.MutableDouble;

public class RefAggregationFunctionBase implements Function {

    private static final String DEFAULT_PAIR_OPERATION = "@mul"; //NO-NLS

    /**
     * Folds one more value into the running result for a position; the accumulator starts as NaN,
     * which means no value has been folded in yet.
     */
    interface IAggregationPairOperation {
        public void pairOperation(MutableDouble pairsDouble, double dv);
    }

    private String name;
    private CalcVariableResolver.IRefAggregationFunction function;

    public RefAggregationFunctionBase(String name, CalcVariableResolver.IRefAggregationFunction function) {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        CalcVariableResolver variableResolver = (CalcVariableResolver)evaluator.getVariableResolver();
        ArrayList arrayArgs = FunctionHelper.getStrings(arguments, ',');

        // An empty argument list yields the numeric result 0 without calling the aggregation
        // callback.
        if (arrayArgs.size() == 0) {
            return new FunctionResult("0", 0); //NO-NLS
        }

        //tasklist.one
        if (arrayArgs.size() == 1) {
            List<String> array = new ArrayList<>();

            // Quotes are stripped before resolving. The resolver fills the list with the field's
            // values and returns its template, and the callback receives both.
            FieldTemplate template = variableResolver.resolveVariableArray(FunctionHelper.trimAndRemoveQuoteChars((String)arrayArgs.get(0), '\''), array);
            return new FunctionResult(function.aggregate(array, template), 0);
        }

        List<Pair<FieldTemplate, List<String>>> pairs = new ArrayList<>();

        //fill pairs and find max array len to iterate
        int length = createArgumentsPairs(variableResolver, arrayArgs, pairs);

        //combine pairs element-wise into an array of doubles
        List<String> finalArray = aggregatePairs(pairs, length, getPairOperation(arrayArgs));

        //use first template from pairs as template result
        return new FunctionResult(function.aggregate(finalArray, pairs.get(0).getKey() /* first field is prefered */), 0);
    }

    private IAggregationPairOperation getPairOperation(ArrayList arrayArgs) throws FunctionException {
        if (arrayArgs.size() > 0) {
            String lastArgKey = FunctionHelper.trimAndRemoveQuoteChars((String) arrayArgs.get(arrayArgs.size() - 1), '\'');
            if (pairOperations.containsKey(lastArgKey)) {
                return pairOperations.get(lastArgKey);
            }
        }

        return pairOperations.get(DEFAULT_PAIR_OPERATION);
    }

    protected int createArgumentsPairs(CalcVariableResolver variableResolver, ArrayList arrayArgs, List<Pair<FieldTemplate, List<String>>> pairs) throws FunctionException {
        int length = 0;
        for (Object arg : arrayArgs) {
            String strArg = FunctionHelper.trimAndRemoveQuoteChars((String)arg, '\'');

            if (!strArg.contains(".") && !strArg.contains("?") && !strArg.contains(":")) {//not field, it may be operation
                continue;
            }

            List<String> array = new ArrayList<>();
            FieldTemplate template = variableResolver.resolveVariableArray(strArg, array);
            pairs.add(new Pair<>(template, array));

            if (length < array.size()) {
                length = array.size();
            }
        }
        return length;
    }

    protected List<String> aggregatePairs(List<Pair<FieldTemplate, List<String>>> pairs, int length, IAggregationPairOperation operation) {
        List<String> finalArray = new ArrayList<>();

        for(int i = 0; i < length; ++i) {
            MutableDouble pairsDouble = new MutableDouble(Double.NaN);

            for(Pair<FieldTemplate, List<String>> pair : pairs) {
                if (pair.getValue().size() > i) {
                    double dv = NumberUtils.toDouble(pair.getValue().get(i), Double.NaN);
                    if (!Double.isNaN(dv)) {
                        operation.pairOperation(pairsDouble, dv);
                    }
                }
            }

            if (!pairsDouble.isNaN()) {
                finalArray.add(pairsDouble.toString());
            }
        }
        return finalArray;
    }

    /**
     * Keys are the exact operation tokens accepted as the last argument, and
     * DEFAULT_PAIR_OPERATION must be among them because getPairOperation falls back to it.
     */
    static private Map<String, IAggregationPairOperation> pairOperations = new HashMap<>();

    static {
        pairOperations.put(DEFAULT_PAIR_OPERATION, new MulAggregationPairOperation());
        pairOperations.put("@add", new AddAggregationPairOperation()); //NO-NLS
        pairOperations.put("@sub", new SubAggregationPairOperation()); //NO-NLS
        pairOperations.put("@div", new DivAggregationPairOperation()); //NO-NLS
    }

    /**
     * The first number at a position becomes the accumulator and each later one multiplies it, so
     * [2], [3], [4] give 24.0.
     */
    private static class MulAggregationPairOperation implements IAggregationPairOperation {
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(dv * pairsDouble.doubleValue());
            }
        }
    }

    private static class AddAggregationPairOperation implements IAggregationPairOperation {
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(dv + pairsDouble.doubleValue());
            }
        }
    }

    /**
     * Subtracts each later value from the first one found, so [10], [3], [2] give 10 - 3 - 2 = 5.0
     * at that position.
     */
    private static class SubAggregationPairOperation implements IAggregationPairOperation {
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(pairsDouble.doubleValue() - dv);
            }
        }
    }

    /**
     * Divides the first value by each later one in turn, so [8], [2] give 4.0.
     */
    private static class DivAggregationPairOperation implements IAggregationPairOperation {
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(pairsDouble.doubleValue() / dv);
            }
        }
    }
}
