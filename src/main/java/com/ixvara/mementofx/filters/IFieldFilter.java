/*
 * Contract for a field type's filter: build an editor node for a rule, read the rule back from
 * that node, and make default rules.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * Filter editor of one field type. The node made by createFilterOption is read back by saveRule.
 */
public interface IFieldFilter<R extends IFilterRules> {

    Node createFilterOption(R rule, FieldTemplate template);

    R saveRule(Node node);

    R createDefaultRules();
}
