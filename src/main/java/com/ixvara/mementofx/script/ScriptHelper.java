/*
 * Runs script-field calculations over entries. By default every script field is evaluated, but
 * setCalcFields narrows this to the chosen fields plus every script field their expressions
 * reference, found transitively. calc visits each entry's fields in sorted order, optionally
 * spreading the entries across parallel threads. Each selected field is evaluated with an
 * evaluator cached by thread name and field number. A static helper formats trigger permissions as
 * readable text.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ScriptHelper {
    private static final Logger log = Logger.getLogger(ScriptHelper.class.getName());

    /**
     * A concurrent map is used because parallel streams call getScriptEvaluator from several
     * threads at once.
     */
    private Map<String, IScriptEvaluator> evaluatorMap = new ConcurrentHashMap<>();
    /**
     * Stays true until setCalcFields is called. After that, only UUIDs in calcFieldUUIDs are
     * evaluated.
     */
    private boolean calcAllFields = true;
    private Set<String> calcFieldUUIDs = new HashSet<>();
    private boolean parallel;

    public ScriptHelper setCalcFields(Collection<FieldTemplate> calcFields, Collection<FieldTemplate> allFields) {
        log.info("Preparing calculation for "+calcFields.stream().map(FieldTemplate::getTitle).collect(Collectors.joining(", ")));
        // This replaces any earlier selection before the dependency expansion runs.
        calcFieldUUIDs = calcFields.stream().map(FieldTemplate::getUuid).collect(Collectors.toSet());
        calcAllFields = false;
        appendChildCalcFIelds(calcFields, allFields);
        return this;
    }

    public ScriptHelper setParallel(boolean parallel) {
        this.parallel = parallel;
        return this;
    }

    /**
     * Breadth-first expansion. For example, if A references B and B references C, the queue holds
     * A, then B, then C, and the set ends as {A, B, C}. Templates already in the set are never
     * queued again, so a cycle such as A↔B still terminates. Callers must seed calcFieldUUIDs
     * first, as setCalcFields does.
     */
    public void appendChildCalcFIelds(Collection<FieldTemplate> calcFields, Collection<FieldTemplate> allFields) {
        Queue<FieldTemplate> templates = new LinkedList<>(calcFields);
        while (!templates.isEmpty()) {
            Set<String> childCalcFields = getScriptTemplatesInScript(templates.poll(), allFields);
            allFields.stream()
                    .filter(t -> childCalcFields.contains(t.getUuid()))
                    .filter(t -> !calcFieldUUIDs.contains(t.getUuid()))
                    .forEach(templates::add);
            calcFieldUUIDs.addAll(childCalcFields);
        }
    }

    public void calc(Entry entry) {
        calc(Collections.singletonList(entry));
    }

    public void calc(List<Entry> entries) {
        Stream<Entry> stream = entries.stream();
        // Parallelism applies only across entries. The fields of one entry are still visited in
        // the order getSortedFieldStream supplies.
        if (parallel) {
            stream = stream.parallel();
        }
        calc(stream);
    }

    private void calc(Stream<Entry> entries) {
        entries
                .forEach(e -> e.getSortedFieldStream()
                .filter(f-> f.getTemplate().getController() instanceof ScriptFieldControllerBase)
                .filter(f -> this.calcAllFields || this.calcFieldUUIDs.contains(f.getTemplate().getUuid()))
                .forEach(f -> {
                    getScriptEvaluator(f).evaluate(e);
                })
        );
    }

    protected IScriptEvaluator getScriptEvaluator(EntryField field) {
        IScriptEvaluator evaluator;
        // evaluators are cached per thread and field
        String evaluatorKey = Thread.currentThread().getName()+"_"+field.getNumber();

        if (evaluatorMap.containsKey(evaluatorKey)) {
            evaluator = evaluatorMap.get(evaluatorKey);
        } else {
            evaluator = ((ScriptFieldControllerBase)field.getTemplate().getController())
                    .createEvaluator(field.getTemplate());
            evaluatorMap.put(evaluatorKey, evaluator);
        }

        return evaluator;
    }

    /**
     * Returns the UUIDs of the other script fields that this field's expression mentions. An empty
     * expression gives an empty set, and the field itself is excluded, so it never counts as its
     * own dependency.
     */
    public Set<String> getScriptTemplatesInScript(FieldTemplate scriptField, Collection<FieldTemplate> templates) {
        ScriptFieldControllerBase scriptFieldController = (ScriptFieldControllerBase) scriptField.getController();

        String expression = scriptFieldController.getCalcOptions(scriptField).getExpression();

        if (StringUtils.isEmpty(expression)) {
            return Collections.emptySet();
        }

        return templates.stream()
                .filter(t -> t.getController() instanceof ScriptFieldControllerBase)
                .filter( t -> !t.getUuid().equals(scriptField.getUuid()))
                .filter(t -> scriptFieldController.isPresentTemplateInScript(expression, t))
                .map(FieldTemplate::getUuid)
                .collect(Collectors.toSet());
    }

    /**
     * Titles appear in a fixed order: all libraries, file read, file write and network, then one
     * per explicitly listed library. They are joined with ", ", so read plus network yields two
     * titles separated by a comma.
     */
    public static String getScriptPermissionTitles(TriggersPermissions permissions) {
        List<String> permissionsTitles = new ArrayList<>();
        if (permissions.isLibraries()) {
            permissionsTitles.add(CommonStrings.getString("trigger.permission.libraries.all"));
        }
        if (permissions.isFileRead()) {
            permissionsTitles.add(CommonStrings.getString("trigger.permission.files.read"));
        }
        if (permissions.isFileWrite()) {
            permissionsTitles.add(CommonStrings.getString("trigger.permission.files.write"));
        }
        if (permissions.isNetwork()) {
            permissionsTitles.add(CommonStrings.getString("trigger.permission.files.net"));
        }
        for (String title : permissions.getLibrariesTitles().values()) {
            permissionsTitles.add(String.format(CommonStrings.getString("trigger.permission.libraries.to"), title));
        }

        return CommonUtils.join(", ", permissionsTitles);
    }
}
