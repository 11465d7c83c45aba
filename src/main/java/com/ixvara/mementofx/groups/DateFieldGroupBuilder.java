/*
 * Groups date field values by day, month or year. A combo box lets the user pick the group type
 * and reports every change through the save callback. The chosen type is later turned into a
 * Calendar constant, which selects a date pattern, and the resulting extractor maps each entry
 * field to its group label. Subclasses override the type list, the type-to-constant mapping and
 * the formatter choice.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class DateFieldGroupBuilder implements IFieldGroupBuilder {
  @Override
  public Node createGroupOptionNode(String currentOption, Consumer<String> saveOption) {
    ComboBox<String> groupType = new ComboBox<>(FXCollections.observableArrayList(getDateGroupTypes()));
    groupType.setMaxWidth(Double.POSITIVE_INFINITY);
    // With no saved option the first element of getDateGroupTypes is selected, "day" here.
    groupType.getSelectionModel().select(currentOption != null? currentOption : getDateGroupTypes().get(0));
    // Only the shown text is localized: "month" looks up date_entries_group_type_month, while the
    // saved option stays the raw type name.
    groupType.setConverter(TextUtils.creteStringConverter(c -> CommonStrings.getString("date_entries_group_type_" + c)) );
    groupType.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> saveOption.accept(newValue));
    return groupType;
  }

  @Override
  public Function<EntryField, String> createGroupValueExtractor(FieldTemplate field, String option) {
    return e -> {
      // Empty fields yield a null group value.
      if(e.isEmptyValue()) {
        return null;
      }
      // Option mapping and formatter creation run for each entry, so each value gets a fresh
      // SimpleDateFormat and no instance is shared between calls.
      int truncateCalendarField = getTruncateCalendarField(option);
      DateFormat format = getDateFormatter(truncateCalendarField, field);
      if(format == null) {
        return e.getStringValue();
      }
      Date date = ((DateBaseFieldController)e.getController()).getDateValue(e);
      return format.format(date);
    };
  }

  protected DateFormat getDateFormatter(int truncateCalendarField, FieldTemplate field) {
    // "yyyy" yields a four-digit year and "MMMM yyyy" the full month name in the default locale
    // followed by the year; any other constant returns null.
    switch (truncateCalendarField) {
      case Calendar.YEAR:
        return new SimpleDateFormat("yyyy");
      case Calendar.MONTH:
        return new SimpleDateFormat("MMMM yyyy");
      default:
        return null;
    }
  }

  protected int getTruncateCalendarField(String groupType) {
    if("month".equals(groupType))
      return Calendar.MONTH;

    if("year".equals(groupType))
      return Calendar.YEAR;

    // no truncation: the stored string value is used as is
    return 0;
  }

  /**
   * Order matters: the first element is the default choice in the option combo box.
   */
  protected List<String> getDateGroupTypes() {
    return Arrays.asList("day", "month", "year");
  }
}
