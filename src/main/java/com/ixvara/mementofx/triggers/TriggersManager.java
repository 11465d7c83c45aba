/*
 * Singleton that finds a library's triggers and runs them in Rhino scopes. Triggers are parsed
 * from the library options once per library and cached until clearCache. Lookups filter that list
 * by enabled flag and event and moment, or by the shared flag. event() runs matching triggers on
 * the calling thread and reports a veto through the scope's canceled flag. eventAsync() queues the
 * same work on one daemon thread, and createScriptActionTask() gathers action arguments before
 * wrapping the run in a Task.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the scripts of libraries: triggers on entry events, actions on demand and shared scripts
 * before either. Script errors go to TriggerScriptScope.log and do not veto anything.
 */
public enum TriggersManager {
    INSTANCE;

    /**
     * One background thread, so asynchronous triggers run one after another in the order fired.
     */
    public final Executor triggerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "triggers");
        // A daemon thread, so queued triggers do not keep the application from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Triggers of each library as parsed from its options, until clearCache.
     */
    private final Map<String, List<Trigger>> triggersCache = new ConcurrentHashMap<>();

    private final ScriptDownloader scriptDownloader = new ScriptDownloader();

    private List<Trigger> getTriggers(String libUUID) {
        // Every caller shares the parsed list until clearCache removes it; the next lookup then
        // parses the options again.
        return triggersCache.computeIfAbsent(libUUID, uuid ->
                Trigger.fromJson(Database.DB.libraries().get(uuid).getOptions().mTriggers));
    }

    /**
     * Needed after a library's trigger options change, or lookups keep returning the old triggers.
     */
    public void clearCache(String libUUID) {
        triggersCache.remove(libUUID);
    }

    private List<Trigger> getEnabledTriggers(String libUUID, TriggerEvents event, TriggerMoments moment) {
        return getTriggers(libUUID).stream()
                .filter(Trigger::isEnabled)
                .filter(t -> event.name().equals(t.getEvent()) && moment.name().equals(t.getMoment()))
                .collect(Collectors.toList());
    }

    private List<Trigger> getSharedTriggers(String libUUID) {
        return getTriggers(libUUID).stream()
                .filter(Trigger::isCommon)
                .filter(Trigger::isEnabled)
                .collect(Collectors.toList());
    }

    /**
     * A library without triggers for the event at the moment, or no library at all, has none.
     */
    public boolean isNotHaveTriggerFor(LocalLibrary library, TriggerEvents event, TriggerMoments moment) {
        // A null library counts as having no triggers and returns true.
        return library == null || getEnabledTriggers(library.getUuid(), event, moment).isEmpty();
    }

    /**
     * Runs the library's enabled triggers for the event and moment, in their stored order, on the
     * calling thread. Returns false when a script called cancel().
     */
    public boolean event(TriggerEvents event, TriggerMoments moment, TriggerScriptScope scope) {
        String libUUID = scope.getLibrary().getUuid();
        List<Trigger> triggers = getEnabledTriggers(libUUID, event, moment);
        if (!triggers.isEmpty()) {
            List<Trigger> shared = getSharedTriggers(libUUID);
            for (Trigger trigger : triggers) {
                // Each run evaluates the shared scripts again in the same scope. With two triggers
                // and one shared script, the shared script runs twice.
                run(scope, trigger, null, shared);
            }
        }
        // All matching triggers run even after one cancels. A failed script returns null from run
        // and does not veto.
        return !scope.isCanceled();
    }

    /**
     * Same as event, on triggerExecutor; a cancel has no effect.
     */
    public void eventAsync(TriggerEvents event, TriggerMoments moment, TriggerScriptScope scope) {
        // The returned boolean is discarded, and the scope is read on the trigger thread after
        // this method returns.
        triggerExecutor.execute(() -> event(event, moment, scope));
    }

    /**
     * Runs one script in the scope: puts the variables (may be null) into the scope, loads the
     * script libraries of the shared scripts and of the trigger, runs the shared scripts, then the
     * trigger. Returns the value of the trigger script, or null when it failed; the failure
     * is logged to TriggerScriptScope.log.
     */
    public Object run(TriggerScriptScope scope, Trigger trigger, Map<String, Object> variables, List<Trigger> shared) {
        // try-with-resources closes the Context on this thread even when evaluation throws.
        try (Context cx = TriggerScriptScope.enterContext()) {
            scope.init(cx);
            if (variables != null) {
                // Variables become global properties and replace any property of the same name
                // left by earlier runs.
                variables.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
            }
            // LinkedHashSet loads each script library once per run, in first-seen order with the
            // shared scripts' libraries first. If a shared script uses A and the trigger uses A
            // and B, the load order is A, B.
            Set<String> libs = new LinkedHashSet<>();
            shared.forEach(s -> libs.addAll(s.getJsLibs()));
            libs.addAll(trigger.getJsLibs());
            for (String lib : libs) {
                // A load failure throws before any script runs and is caught below, so the trigger
                // does not run at all.
                cx.evaluateString(scope, scriptDownloader.load(lib), lib, 1, null);
            }
            for (Trigger s : shared) {
                // Shared triggers without script text are skipped.
                if (s.getScript() != null) {
                    cx.evaluateString(scope, s.getScript(), s.getName(), 1, null);
                }
            }
            // evaluateString returns the value of the script's last statement, which becomes the
            // result of run.
            return trigger.getScript() != null ? cx.evaluateString(scope, trigger.getScript(), trigger.getName(), 1, null) : null;
        } catch (RhinoException e) {
            // The message already names the script and line; the Java stack adds nothing.
            TriggerScriptScope.log.log(Level.WARNING, e.getMessage());
        } catch (IOException | RuntimeException e) {
            // Other failures, including script library load errors, are logged with the trigger
            // name and the stack.
            TriggerScriptScope.log.log(Level.WARNING, trigger.getName() + ": " + e.getMessage(), e);
        }
        // Callers get null both for a failure and for a trigger without script text.
        return null;
    }

    /**
     * Prepares an action run: asks for the action's arguments first when it has any. Empty when
     * the user cancels that dialog. The task runs the action with the library's shared scripts
     * wherever the caller runs it.
     */
    public Optional<Task<?>> createScriptActionTask(TriggerScriptScope scope, Trigger action) {
        LocalLibrary library = scope.getLibrary();
        List<FieldTemplate> arguments = ActionScriptAttributes.get(action).getArgumentsTemplates();
        // Each argument template is given this library's UUID before the dialog builds fields from
        // it.
        arguments.forEach(t -> t.setLibUUID(library.getUuid()));
        if (!arguments.isEmpty()) {
            // showAndWait blocks until the dialog closes; an empty result means it was dismissed.
            Optional<Collection<EntryField>> argumentFields = new ActionArgumentsDialog(library, action, arguments).showAndWait();
            if (!argumentFields.isPresent()) {
                return Optional.empty();
            }
            scope.addArgs(argumentFields.get());
        }
        // The shared list is read now, so the task runs with the shared scripts as they were when
        // it was prepared.
        List<Trigger> shared = getSharedTriggers(library.getUuid());
        return Optional.of(new Task<Object>() {
            @Override
            protected Object call() {
                // run catches script, I/O and runtime failures, so the task then succeeds with
                // null instead of failing.
                return TriggersManager.this.run(scope, action, null, shared);
            }
        });
    }

    public List<Trigger> getLibraryActions(String libUUID, TriggerMoments moment) {
        return getEnabledTriggers(libUUID, TriggerEvents.ACTION, moment);
    }

    /**
     * Only the actions whose filter the entry passes; an action without a filter always shows.
     */
    public List<Trigger> getLibraryActions(String libUUID, TriggerMoments moment, Entry entry) {
        List<Trigger> actions = getLibraryActions(libUUID, moment);
        // Called for every list row, so the fields are read only when some action has a filter.
        if (actions.stream().allMatch(a -> a.getFilter() == null)) {
            return actions;
        }
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(libUUID);
        return actions.stream()
                .filter(a -> {
                    // scriptFilter gives null for an action without a filter, which keeps that
                    // action.
                    LibraryFilter filter = LibraryFilter.scriptFilter(a, fields);
                    return filter == null || filter.test(entry);
                })
                .collect(Collectors.toList());
    }

    /**
     * The grant stored on this computer; nothing granted when none was stored.
     */
    public TriggersPermissions getPermissions(String libUUID) {
        return TriggersPermissions.fromJson(Database.DB.triggerPermissions().get(libUUID));
    }

    public void savePermissions(String libUUID, TriggersPermissions permissions) {
        Database.DB.triggerPermissions().put(libUUID, permissions.toJson());
        // Committed at once so the grant survives a restart. Scopes that already exist keep the
        // permissions they read at construction.
        Database.DB.commit();
    }
}
