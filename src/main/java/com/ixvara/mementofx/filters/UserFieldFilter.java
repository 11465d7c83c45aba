/*
 * Filters entries by the users stored in a user field. Choices are the library's team users, shown
 * by display name, while the rule stores and compares only usernames. The nested rule maps each
 * entry's user objects to usernames, so both sides of the comparison are plain string sets.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.controllers.SelectUserController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.util.StringConverter;

public class UserFieldFilter extends MultipleValuesFilterBase<UserProfileModel3, UserFieldFilter.UserFieldFilterRule> {

  @Override
  protected StringConverter<UserProfileModel3> getValuesStringConverter() {
    return TextUtils.creteStringConverter(UserProfileModel3::getDisplayName);
  }

  @Override
  protected List<UserProfileModel3> getAllowedValues(FieldTemplate fieldTemplate) {
    // The list depends only on the library of the field template, so every user field in one
    // library offers the same choices.
    return SelectUserController.getLibraryTeamUsers(fieldTemplate.getLibUUID(), Collections.emptySet());
  }

  @Override
  protected List<UserProfileModel3> getSelectedValues(UserFieldFilterRule rule, List<UserProfileModel3> allowedValues) {
    // Matching is by username: a saved username whose user is no longer in the allowed list is not
    // shown as selected, and the result follows the order of the allowed list.
    return allowedValues.stream().filter(u -> rule.users.contains(u.getUsername())).collect(Collectors.toList());
  }

  @Override
  protected void saveRuleItems(UserFieldFilterRule rule, ObservableList<UserProfileModel3> items) {
    // A new set replaces the old one instead of clearing it, so a set returned earlier by
    // getFilterValues stays unchanged; repeated usernames collapse to one.
    rule.users = items.stream().map(UserProfileModel3::getUsername).collect(Collectors.toSet());
  }

  @Override
  public UserFieldFilterRule createDefaultRules() {
    return new UserFieldFilterRule();
  }

  public static class UserFieldFilterRule extends FilterMultipleValuesRulesBase {

    protected Set<String> users = new HashSet<>();

    @Override
    protected Set<String> getFieldValues(EntryField field) {
      // Entry users are reduced to usernames so they can be compared directly with the stored
      // username set.
      return ((UserFieldController)field.getController()).getObjects(field)
          .stream().map(UserFieldController.UserObject::getUsername).collect(Collectors.toSet());
    }

    @Override
    protected Set<String> getFilterValues() {
      return users;
    }
  }
}
