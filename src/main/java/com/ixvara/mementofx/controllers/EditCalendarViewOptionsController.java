/*
 * Lets the user choose which library fields give a calendar event its start, end and duration,
 * storing each choice as the ordinal of a CalendarRoles value in the template's week event time.
 * init reads the current roles with findByRole and fills three combo boxes with fields whose
 * controller supports the role, each list headed by the none item. Listeners keep a field from
 * holding two roles and call save after every change, and save clears every template before
 * marking the selected ones. Each template's controller is cast to ICalendarField, both when
 * listing fields and in the unit binding.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.fields.TimeFieldController;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import org.jetbrains.annotations.NotNull;

public class EditCalendarViewOptionsController  {
    public ComboBox<ITitledObject> startField;
    public ComboBox<ITitledObject> endField;
    public ComboBox<ITitledObject> durationField;
    public ComboBox<String> durationType;

    private List<FieldTemplate> template;

    public void init(List<FieldTemplate> templates) {
        this.template = templates;

        // Each lookup returns the first template in list order whose stored role matches, or null.
        FieldTemplate startFieldTemplate = findByRole(templates, CalendarRoles.START_EVENT);
        FieldTemplate endFieldTemplate = findByRole(templates, CalendarRoles.END_EVENT);
        // A duration field can be stored under any of three roles, so all three are searched.
        FieldTemplate durationFieldTemplate = findByRole(templates, CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN, CalendarRoles.DURATION_TIME);

        ObservableList<ITitledObject> startEventTimePossibleFields = obtainAllowFields(templates, CalendarRoles.START_EVENT);
        startField.setItems(startEventTimePossibleFields);
        // With no matching template the none item is selected. It sits at index 0 of every list,
        // so select(0) in the listeners below means "none".
        startField.getSelectionModel().select(startFieldTemplate != null ? startFieldTemplate : SingleChoiceFieldPropertyItem.noneItem);
        startField.setConverter(new TitledObjectStringConverter<>());

        ObservableList<ITitledObject> endEventTimePossibleFields = obtainAllowFields(templates, CalendarRoles.END_EVENT);
        endField.setItems(endEventTimePossibleFields);
        endField.getSelectionModel().select(endFieldTemplate != null ? endFieldTemplate : SingleChoiceFieldPropertyItem.noneItem);
        endField.setConverter(new TitledObjectStringConverter<>());

        // Fields that only support DURATION_MIN are not offered here; the hour and minute choice
        // is made with durationType instead.
        ObservableList<ITitledObject> durationTimePossibleFields = obtainAllowFields(templates, l ->
                l.contains(CalendarRoles.DURATION_HOUR) || l.contains(CalendarRoles.DURATION_TIME));
        durationField.setItems(durationTimePossibleFields);
        durationField.getSelectionModel().select(durationFieldTemplate != null ? durationFieldTemplate : SingleChoiceFieldPropertyItem.noneItem);
        durationField.setConverter(new TitledObjectStringConverter<>());

        durationType.setItems(FXCollections.observableArrayList(
                CommonStrings.getString("uom_hour"), CommonStrings.getString("uom_minute")));
        // Index 1 (minutes) is chosen only when the stored role is DURATION_MIN, and hours
        // otherwise, including when no duration field exists.
        durationType.getSelectionModel().select(
                durationFieldTemplate != null && durationFieldTemplate.getCalendarRole() == CalendarRoles.DURATION_MIN ? 1 : 0);
        // The unit chooser is shown only for a real template whose controller supports
        // DURATION_HOUR. The binding depends on the selected item, so it is recomputed when the
        // duration selection changes.
        durationType.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                durationField.getSelectionModel().getSelectedItem() instanceof FieldTemplate
                && ((ICalendarField)((FieldTemplate)durationField.getSelectionModel().getSelectedItem()).getController())
                        .getSupportCalendarRoles().contains(CalendarRoles.DURATION_HOUR),
                durationField.getSelectionModel().selectedItemProperty()));
        // Managed follows visible so the hidden unit chooser takes no space.
        durationType.managedProperty().bind(durationType.visibleProperty());


        startField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue instanceof FieldTemplate) {
                // Picking a field as start clears it from end or duration. Those resets fire their
                // own listeners, which call save as well.
                if(endField.getSelectionModel().getSelectedItem().equals(newValue)) endField.getSelectionModel().select(0);
                if(durationField.getSelectionModel().getSelectedItem().equals(newValue)) durationField.getSelectionModel().select(0);
            }
            save();
        });

        endField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue instanceof FieldTemplate) {
                // Choosing a real end field always resets duration to none, and the duration
                // listener does the reverse, so end and duration are never selected together. For
                // example, selecting an end field while a duration field is set clears the
                // duration.
                durationField.getSelectionModel().select(0);
                if(startField.getSelectionModel().getSelectedItem().equals(newValue)) startField.getSelectionModel().select(0);
            }
            save();
        });

        durationField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue instanceof FieldTemplate) {
                endField.getSelectionModel().select(0);
                if(startField.getSelectionModel().getSelectedItem().equals(newValue)) startField.getSelectionModel().select(0);
            }
            save();
        });

        // The unit only affects whether save writes DURATION_HOUR or DURATION_MIN.
        durationType.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> save());
    }

    private void save() {
        // Every template is reset to 0 first, so a field that lost its role does not keep its old
        // ordinal.
        template.forEach(t -> t.setWeekEventTime(0));

        ITitledObject startFieldTemplate = startField.getSelectionModel().getSelectedItem();
        if(startFieldTemplate instanceof FieldTemplate) ((FieldTemplate)startFieldTemplate).setWeekEventTime(CalendarRoles.START_EVENT.ordinal());

        ITitledObject endFieldTemplate = endField.getSelectionModel().getSelectedItem();
        if(endFieldTemplate instanceof FieldTemplate) ((FieldTemplate)endFieldTemplate).setWeekEventTime(CalendarRoles.END_EVENT.ordinal());

        ITitledObject durationFieldTemplate = durationField.getSelectionModel().getSelectedItem();
        if(durationFieldTemplate instanceof FieldTemplate)
            ((FieldTemplate)durationFieldTemplate).setWeekEventTime(obtainSelectedDurationRole((FieldTemplate) durationFieldTemplate).ordinal());
    }

    /**
     * Time and duration field controllers always use DURATION_TIME whatever the unit. Any other
     * field gets DURATION_HOUR for index 0 and DURATION_MIN for index 1.
     */
    private CalendarRoles obtainSelectedDurationRole(FieldTemplate template) {
        if(template.getController() instanceof TimeFieldController || template.getController() instanceof DurationFieldController) {
            return CalendarRoles.DURATION_TIME;
        }
        return durationType.getSelectionModel().getSelectedIndex() == 0 ? CalendarRoles.DURATION_HOUR : CalendarRoles.DURATION_MIN;
    }

    private ObservableList<ITitledObject> obtainAllowFields(List<FieldTemplate> templates, CalendarRoles role) {
        return obtainAllowFields(templates, l -> l.contains(role));
    }

    @NotNull
    private ObservableList<ITitledObject> obtainAllowFields(List<FieldTemplate> templates, Predicate<List<CalendarRoles>> test) {
        ObservableList<ITitledObject> startEventTimePossibleFields =
                FXCollections.observableArrayList(templates.stream()
                        .filter(f -> test.test(((ICalendarField)f.getController()).getSupportCalendarRoles()))
                        .collect(Collectors.toList()));
        // The none item is inserted at index 0, which the listeners rely on when they call
        // select(0).
        startEventTimePossibleFields.add(0, SingleChoiceFieldPropertyItem.noneItem);
        return startEventTimePossibleFields;
    }

    /**
     * Returns null when no template's stored role is among the given roles.
     */
    public FieldTemplate findByRole(List<FieldTemplate> templates, CalendarRoles... startEvent) {
        Set<CalendarRoles> roles = new HashSet<>(Arrays.asList(startEvent));
        return templates.stream().filter(t -> roles.contains(t.getCalendarRole())).findFirst().orElse(null);
    }
}
