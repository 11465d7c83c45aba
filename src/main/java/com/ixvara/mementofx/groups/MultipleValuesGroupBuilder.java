/*
 * Groups multi-value fields, optionally split per value. A check box stores "split" or null, and
 * only "split" produces an extractor, which joins the field's string values with a "&fork&"
 * separator.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IMultipleValuesFieldType;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import org.apache.commons.lang3.StringUtils;

public class MultipleValuesGroupBuilder implements IFieldGroupBuilder{
  @Override
  public Node createGroupOptionNode(String currentOption, Consumer<String> saveOption) {
    CheckBox split = new CheckBox(CommonStrings.getString("group_multiple_values_split"));
    split.setSelected("split".equals(currentOption));
    // Unchecking saves null rather than an empty string, so the option reads as unset.
    split.selectedProperty().addListener((observable, oldValue, newValue) -> saveOption.accept(newValue? "split" : null));
    return split;
  }

  @Override
  public Function<EntryField, String> createGroupValueExtractor(FieldTemplate field, String groupOption) {
    // Any option other than "split", including null, returns a null extractor.
    return "split".equals(groupOption)? new MultipleValuesGroupExtractor() : null;
  }

  public static class MultipleValuesGroupExtractor implements Function<EntryField, String> {
    @Override
    public String apply(EntryField entryField) {
      List<String> values = ((IMultipleValuesFieldType)entryField.getController()).getStringValues(entryField);
      // For values a and b the label is "a&fork&b"; an empty list joins to an empty string.
      return StringUtils.join(values, "&fork&");
    }
  }
}
