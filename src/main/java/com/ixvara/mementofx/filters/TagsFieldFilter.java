/*
 * Supplies a tag-based library filter: the base class gets the tags that exist for a field
 * template, the tags a rule has selected, and a way to store a new selection back into the rule.
 * The nested rule keeps the chosen tags as a set and reads each entry's tags as a set, so order
 * and duplicates never matter when values are compared.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.TagsFieldController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

public class TagsFieldFilter extends MultipleValuesFilterBase<String, TagsFieldFilter.LibraryFilterTagsRule>
{
  @Override
  protected List<String> getAllowedValues(FieldTemplate fieldTemplate)
  {
    // Tags are sorted in natural String order, so the choice list is alphabetical and
    // case-sensitive.
    return ((TagsFieldController)fieldTemplate.getController()).getExistsTags(fieldTemplate).stream().sorted().collect(Collectors.toList());
  }

  @Override
  protected List<String> getSelectedValues(LibraryFilterTagsRule rules, List<String> allowedValues) {
    // Iterating the allowed list keeps its sorted order and drops saved tags that no longer exist
    // for the field.
    return allowedValues.stream().filter(t -> rules.tags.contains(t)).collect(Collectors.toList());
  }

  @Override
  protected void saveRuleItems(LibraryFilterTagsRule rule, ObservableList<String> items) {
    // Clearing first makes each save a full replacement of the selection rather than a merge.
    rule.tags.clear();
    rule.tags.addAll(items);
  }

  @Override
  public LibraryFilterTagsRule createDefaultRules() {
    return new LibraryFilterTagsRule();
  }

  public static class LibraryFilterTagsRule extends FilterMultipleValuesRulesBase {

    protected Set<String> tags = new HashSet<>();

    @Override
    protected Set<String> getFieldValues(EntryField field) {
      return new HashSet<>(((TagsFieldController)field.getController()).getTags(field));
    }

    /**
     * Returns the rule itself so several tags can be added in one chained expression.
     */
    public LibraryFilterTagsRule addTag(String tag) {
      tags.add(tag);
      return this;
    }

    @Override
    protected Set<String> getFilterValues() {
      return tags;
    }
  }
}
