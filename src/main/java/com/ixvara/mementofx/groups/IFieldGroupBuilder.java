/*
 * Contract for grouping entries by a field: one method builds an option editor that reports
 * changes, the other turns a saved option into a per-entry label function.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;

public interface IFieldGroupBuilder {

  Node createGroupOptionNode(String currentOption, Consumer<String> saveOption);

  Function<EntryField, String> createGroupValueExtractor(FieldTemplate field, String groupOption);
}
