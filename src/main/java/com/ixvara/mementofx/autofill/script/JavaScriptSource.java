package com.ixvara.mementofx.autofill.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import org.mozilla.javascript.Context;

/**
 * A source whose search is a script. The rules options hold the script as the JSON of a Trigger
 * of event DATA_SOURCE: its name (the source title for the field), script and script libraries.
 * The script runs in a trigger scope of the field's library, with the library's script
 * permissions, and finds the typed text in the variable query and its kind in queryFormat. It
 * returns an array of objects; each object is a product whose keys are the source fields (title
 * or name, desc, thumb and id are shown in the suggestions).
 */
public class JavaScriptSource extends DesktopAutoFillSourceBase {

    @Override
    public String getCode() {
        return "script";
    }

    @Override
    public String getTitle() {
        return "JavaScript";
    }

    /**
     * The script name, or the source title while the script has none.
     */
    @Override
    public String getTitle(AutofillRules rules) {
        String name = getScript(rules).getName();
        return CommonUtils.isEmpty(name) ? getTitle() : name;
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public String getEmptyProductIconImageId() {
        return null;
    }

    /**
     * Asks for the script name; adding stays disabled while it is empty. The options start with a
     * script of that name and no code.
     */
    @Override
    public IAddAutofillDataSourceConfig getDataSourceConfigBuilder() {
        return new IAddAutofillDataSourceConfig() {
            @Override
            public Node createConfigNode(SimpleBooleanProperty disableProperty) {
                TextField nameField = new TextField();
                nameField.setPromptText(getTitle());
                disableProperty.bind(nameField.textProperty().isEmpty());
                return nameField;
            }

            /**
             * Without the form the script has no name yet.
             */
            @Override
            public String getOptionsJson(Node configNode) {
                Trigger script = new Trigger();
                script.setName(configNode != null ? ((TextField) configNode).getText() : null);
                script.setEvent(TriggerEvents.DATA_SOURCE.name());
                return new Gson().toJson(script);
            }
        };
    }

    /**
     * The keys mapped so far: keys of a script source are typed in, not listed by the source.
     */
    @Override
    public List<AutoFillSourceField> listDesktopSourceFields(AutofillRules rules) {
        return rules.getAutofillMap().keySet().stream()
                .map(AutoFillSourceField::new)
                .collect(Collectors.toList());
    }

    /**
     * Script errors are logged to TriggerScriptScope.log and give no products, as does a result
     * that is not an array; elements that are not objects are skipped.
     */
    @Override
    public List<SourceProduct> search(String query, String queryFormat, SourceExecutionContext executionContext) {
        Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("query", query);
        variables.put("queryFormat", queryFormat);
        Object result = TriggersManager.INSTANCE.run(new TriggerScriptScope(executionContext.library),
                getScript(executionContext.rules), variables, Collections.emptyList());

        // Reading script objects may call script code (toString), which needs a Context.
        try (Context cx = TriggerScriptScope.enterContext()) {
            List<Object> items = ScriptUtils.toList(result);
            if (items == null) {
                return Collections.emptyList();
            }
            return items.stream()
                    .<SourceProduct>map(JavaScriptSourceProduct::create)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * A script source searches by running its script, never by URL.
     */
    @Override
    protected String getQueryURL(String query, String appId, SourceExecutionContext executionContext) {
        throw new UnsupportedOperationException("A script source has no query URL");
    }

    /**
     * Script products carry all their values.
     */
    @Override
    public boolean isHaveExtraRequest(Object selectedItem) {
        return false;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) {
        throw new UnsupportedOperationException("A script source has no extra request");
    }

    /**
     * Rules without options give a DATA_SOURCE script with no name and no code.
     */
    private Trigger getScript(AutofillRules rules) {
        if (CommonUtils.isEmpty(rules.getOptionsJson())) {
            Trigger script = new Trigger();
            script.setEvent(TriggerEvents.DATA_SOURCE.name());
            return script;
        }
        return new Gson().fromJson(rules.getOptionsJson(), Trigger.class);
    }
}
