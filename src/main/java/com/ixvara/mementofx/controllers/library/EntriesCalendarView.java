/*
 * Shows the library's entries as events in a CalendarFX calendar and writes calendar edits back to
 * the entries. init wires the view to the shared entry list, and onSetupFields picks the start,
 * end, duration and colour fields. From then on, list changes add or remove CalendarEntry events
 * through the first calendar, tracked by UUID in calendarEntries. Dragging or resizing an event
 * rewrites the entry's date-time or duration field, persists it and restarts a one-second timer
 * that pushes entries. Page and zoom settings are saved as JSON in the library options on each
 * change and restored on the next init.
 */
package com.ixvara.mementofx.controllers.library;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.DayViewBase;
import com.calendarfx.view.DraggedEntry;
import com.calendarfx.view.MonthSheetView;
import com.calendarfx.view.RequestEvent;
import com.calendarfx.view.WeekDayView;
import com.calendarfx.view.page.DayPage;
import com.calendarfx.view.page.MonthPage;
import com.calendarfx.view.page.WeekPage;
import com.google.gson.Gson;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.calendar.LibraryAgendaEntryCell;
import com.ixvara.mementofx.calendar.LibraryCalendarSkin;
import com.ixvara.mementofx.calendar.LibraryDatePopOver;
import com.ixvara.mementofx.calendar.LibraryDayEntryView;
import com.ixvara.mementofx.calendar.LibraryMonthEntryView;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.NumberFieldController;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;

import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

public class EntriesCalendarView implements IEntriesView {

    /**
     * Logger for this class.
     */
    private static final Logger log = Logger.getLogger(EntriesCalendarView.class.getName());

    private final CalendarView calendarView;
    /**
     * Live list of the library's entries handed in by init; its change listener keeps the calendar
     * in step with it.
     */
    private ObservableList<com.ixvara.mementofx.db.models.Entry> entries;

    /**
     * Mirrors the calendar's selection set as memento entries, updated by the selection listener
     * in the constructor.
     */
    private ObservableList<com.ixvara.mementofx.db.models.Entry> selectedEntries = FXCollections.observableArrayList();
    /**
     * Bound to the first element of the selection set, or null when nothing is selected.
     */
    private ObjectProperty<com.ixvara.mementofx.db.models.Entry> selectedEntry = new SimpleObjectProperty<>();

    /**
     * Library whose entries are shown; its UUID keys the saved view state and new entries.
     */
    private LocalLibrary library;
    /**
     * Events now on the calendar, keyed by CalendarEntry id, which is the memento entry's UUID.
     * Entries that produced no event are absent, so lookups here can return null.
     */
    private Map<String, CalendarEntry> calendarEntries = new ConcurrentHashMap<>();

    /**
     * Created in init and restarted after each persisted edit, so the push service starts one
     * second after the last of several quick edits.
     */
    private Timer pushEntriesTimer;

    /**
     * Field roles chosen by obtainCalendarFields; each stays null when no field fits.
     * CalendarEntry reads them when it is built, so they must be set before entries are added.
     */
    private FieldTemplate colorFieldTemplate = null;
    private FieldTemplate startEventTimeTemplate = null;
    private FieldTemplate endEventTimeTemplate = null;
    private FieldTemplate durationEventTimeTemplate = null;
    /**
     * Event colour used when an entry has no colour field or that field holds no colour.
     */
    private Color defaultEventColor = Color.color(0.47, 0.75, 0.29, 0.9);
    /**
     * Events that resolve to less than this many minutes, including ones whose end is before their
     * start, are stretched to this length.
     */
    private static final int MINIMUM_DURATION_MINUTES = 10;

    private LibraryDatePopOver datePopOver = null;

    /**
     * Colour lookup shared by all the entry views and popovers. A DraggedEntry is a temporary copy
     * made during a drag, so its colour is taken from the original CalendarEntry to keep the same
     * colour while moving.
     */
    private Function<Entry<?>, Color> colorGetter = (entry) -> {
        if (entry instanceof DraggedEntry) {
            return ((CalendarEntry)(((DraggedEntry) entry).getOriginalEntry())).getColor();
        } else if (entry instanceof CalendarEntry) {
            return ((CalendarEntry) entry).getColor();
        }
        return defaultEventColor;
    };

    public EntriesCalendarView() {
        calendarView = new CalendarView();
        // Loads the app's calendar stylesheet from the classpath; getResource returns null if the
        // file is missing, which would fail here.
        calendarView.getStylesheets().add(getClass().getResource("/css/calendar.css").toExternalForm());
        calendarView.setShowSearchField(false);
        calendarView.setShowPrintButton(false);
        calendarView.setShowAddCalendarButton(false);
        // Registers one calendar source; getDefaultCalendar then takes the first calendar from the
        // view's list.
        calendarView.getCalendarSources().add(createCalendarSource());
        calendarView.setSkin(new LibraryCalendarSkin(calendarView));
        calendarView.setRequestedTime(LocalTime.now());
        // Starts hidden; the host shows it through setVisible or the visible property.
        calendarView.setVisible(false);
        calendarView.setSelectionMode(SelectionMode.MULTIPLE);
        calendarView.showAddCalendarButtonProperty().setValue(false);
        calendarView.setShowSourceTrayButton(false);

        // The selection is a set, so with several entries selected the single selected entry is
        // whichever the set's iterator returns first.
        selectedEntry.bind(Bindings.createObjectBinding(() -> calendarView.getSelections().size() > 0 ? ((CalendarEntry)calendarView.getSelections().iterator().next()).getMementoEntry() : null, calendarView.getSelections()));
        // Keeps selectedEntries in step with the calendar's selection by adding or removing the
        // memento entry behind each CalendarEntry.
        calendarView.getSelections().addListener((SetChangeListener<Entry<?>>) c -> {
            if (c.wasAdded()) {
                selectedEntries.add(((CalendarEntry) c.getElementAdded()).getMementoEntry());
            }
            if (c.wasRemoved()) {
                selectedEntries.remove(((CalendarEntry) c.getElementRemoved()).getMementoEntry());
            }
        });
        // A request for an entry replaces the whole selection with that one entry, so the
        // selection listener updates selectedEntries.
        calendarView.addEventFilter(RequestEvent.REQUEST_ENTRY, (event) -> {
            calendarView.getSelections().clear();
            calendarView.getSelections().add(event.getEntry());
        });

        // The page switcher is shown only while the view is wider than 400 pixels, recomputed on
        // each width change.
        calendarView.showPageSwitcherProperty().bind(Bindings.createBooleanBinding(() -> calendarView.getWidth() > 400, calendarView.widthProperty()));

        calendarView.getWeekPage().getDetailedWeekView().setShowAllDayView(false);
    }

    private CalendarSource createCalendarSource() {
        return new CalendarSource(CommonStrings.getString("defaultCalendarSourceTitle"));
    }

    private Calendar getDefaultCalendar() {
        return calendarView.getCalendars().get(0);
    }

    private Stream<FieldTemplate> getDateTimeFieldStream(Map<String, FieldTemplate> fields) {
        return fields.values().stream().filter(f -> f.getController() instanceof DateTimeFieldController);
    }

    private Stream<FieldTemplate> getDoubleSupportFieldStream(Map<String, FieldTemplate> fields) {
        return fields.values().stream().filter(f -> f.getController() instanceof IFieldDoubleValue);
    }

    /**
     * Picks the calendar role fields from the library's templates. Start is the date-time field
     * marked START_EVENT, or else the first date-time field in map order. End must be marked
     * END_EVENT, and duration is the first numeric field with any of the three duration roles. The
     * colour field must be marked as entry colour and have a coloured controller.
     */
    private void obtainCalendarFields(Map<String, FieldTemplate> fields) {
        //search for start date time
        startEventTimeTemplate = getDateTimeFieldStream(fields).filter(f -> f.getCalendarRole() == CalendarRoles.START_EVENT).findFirst()
                .orElse(getDateTimeFieldStream(fields).findFirst().orElse(null));
        //search for finish data time
        endEventTimeTemplate = getDateTimeFieldStream(fields).filter(f -> f.getCalendarRole() == CalendarRoles.END_EVENT).findFirst().orElse(null);
        // Duration is only looked up here; createCalendarEntry uses it only when no end field
        // exists.
        durationEventTimeTemplate = getDoubleSupportFieldStream(fields).filter(f -> f.getCalendarRole() == CalendarRoles.DURATION_HOUR
                || f.getCalendarRole() == CalendarRoles.DURATION_MIN
                || f.getCalendarRole() == CalendarRoles.DURATION_TIME).findFirst().orElse(null);
        colorFieldTemplate = fields.values().stream().filter(f -> f.isEntryColor() && f.getController() instanceof IColoredField).findFirst().orElse(null);
    }

    /**
     * Sets up the view for one library and returns the node to show. Double-click opens the editor
     * only when the access manager allows editing. Moving an event is always allowed, but resizing
     * it is allowed only when an end or an editable duration field can hold the new length.
     */
    @Override
    public Node init(ObservableList<com.ixvara.mementofx.db.models.Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.library = library;

        calendarView.setEntryDetailsCallback((param) -> {
            if (UIUtils.isDoubleClickEvent(param.getInputEvent()) && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, ((CalendarEntry) param.getEntry()).getMementoEntry());
                return true;
            }
            return false;
        });
        calendarView.setEntryEditPolicy(param -> {
            if (param.getEditOperation() == DateControl.EditOperation.MOVE) {
                return true;
            }
            return (param.getEditOperation() == DateControl.EditOperation.CHANGE_END ||
                    param.getEditOperation() == DateControl.EditOperation.CHANGE_START) && isCanChangeEventDuration();
        });

        // Restore runs before the change listeners are added; the other order would save the state
        // again for every setting being restored. With no saved state the week page is shown.
        if (!restoreCalendarViewState()) {
            calendarView.showWeekPage();
        }

        setChangeStateListeners();

        // Each timer run starts a new PushEntriesService for this library.
        pushEntriesTimer = FxTimer.create(java.time.Duration.ofSeconds(1), () -> {
            new PushEntriesService(library).start();
        });

        // Removals are handled before additions in each change, so a replaced entry loses its old
        // event before its new one is created.
        this.entries.addListener((ListChangeListener<com.ixvara.mementofx.db.models.Entry>) c -> {
            while (c.next()) {
                if (c.wasRemoved()) {
                    removeEvents(c.getRemoved());
                }
                if (c.wasAdded()) {
                    addEvents(c.getAddedSubList());
                }
            }
        });
        // Clicking empty calendar space makes a blank entry whose start field holds the clicked
        // time and opens it in the editor. Returning null means the calendar itself adds no event.
        calendarView.setEntryFactory((param) -> {
            com.ixvara.mementofx.db.models.Entry entry = createNewEntryByTime(param.getZonedDateTime().toLocalDateTime());
            if (entry != null) {
                MementoApp.app.openEditEntry(library, entry);
            }
            return null;
        });
        return calendarView;
    }

    /**
     * Builds events for the given entries in one batch; entries without a start field or start
     * value get no event and are not tracked.
     */
    private void addEvents(List<? extends com.ixvara.mementofx.db.models.Entry> entries) {
        Calendar calendar = getDefaultCalendar();
        calendar.startBatchUpdates();
        entries.forEach(e -> createCalendarEntry(e).ifPresent(ce -> {
            calendar.addEntry(ce);
            calendarEntries.put(ce.getId(), ce);
        }));
        calendar.stopBatchUpdates();
    }

    /**
     * Looks each entry up by UUID in calendarEntries, skips those never shown, and removes the
     * rest from the calendar in one batch. They are then dropped from the selection, which also
     * removes them from selectedEntries.
     */
    private void removeEvents(List<? extends com.ixvara.mementofx.db.models.Entry> entries) {
        Calendar calendar = getDefaultCalendar();
        calendar.startBatchUpdates();
        List<CalendarEntry> removedEvents = entries.stream().map(e -> calendarEntries.remove(e.getUUID()))
                .filter(e -> e != null)
                .peek(calendar::removeEntry)
                .collect(Collectors.toList());
        calendar.stopBatchUpdates();
        calendarView.getSelections().removeAll(removedEvents);
    }

    /**
     * Resizing needs somewhere to store the new length: an end field, or a duration field backed
     * by a number or duration controller.
     */
    private boolean isCanChangeEventDuration() {
        return endEventTimeTemplate != null || (durationEventTimeTemplate != null &&
                (durationEventTimeTemplate.getController() instanceof NumberFieldController ||
                durationEventTimeTemplate.getController() instanceof DurationFieldController));
    }

    /**
     * Adds the duration field's value to the start time, by its role: hours, minutes, or seconds
     * for DURATION_TIME. longValue drops any fraction, so 1.5 in an hour field adds one hour.
     * Returns null for an empty value or any other role.
     */
    private LocalDateTime getEndTimeFromDuration(EntryField field, LocalDateTime startTime) {
        Double value = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);
        if (value == null) {
            return null;
        }
        CalendarRoles role = field.getTemplate().getCalendarRole();
        if (role == CalendarRoles.DURATION_HOUR) {
            return startTime.plusHours(value.longValue());
        }
        if (role == CalendarRoles.DURATION_MIN) {
            return startTime.plusMinutes(value.longValue());
        }
        if (role == CalendarRoles.DURATION_TIME) {
            long seconds = value.longValue();
            // A duration field's value is in milliseconds, so 90000 becomes 90 seconds.
            if (field.getController() instanceof DurationFieldController) {
                //duration field stores milliseconds
                seconds = seconds / 1000;
            }
            return startTime.plusSeconds(seconds);
        }
        return null;
    }

    /**
     * Turns an entry into an event spanning start to end. End comes from the end field if one
     * exists, else from the duration field, else it is one hour after start. Empty start or end
     * values yield no event.
     */
    private Optional<CalendarEntry> createCalendarEntry(com.ixvara.mementofx.db.models.Entry entry) {
        if (startEventTimeTemplate == null) {
            return Optional.empty();
        }

        EntryField startEventTimeField = entry.getField(startEventTimeTemplate.getUuid());
        LocalDateTime startEventTime = ((DateTimeFieldController)startEventTimeField.getController()).getLocalDateTime(startEventTimeField);
        if (startEventTime == null) {
            return Optional.empty();
        }
        LocalDateTime endEventTime;

        if (endEventTimeTemplate != null) {
            EntryField endEventTimeField = entry.getField(endEventTimeTemplate.getUuid());
            endEventTime = ((DateTimeFieldController) endEventTimeField.getController()).getLocalDateTime(endEventTimeField);
        } else if (durationEventTimeTemplate != null) {
            endEventTime = getEndTimeFromDuration(entry.getField(durationEventTimeTemplate.getUuid()), startEventTime);
        } else {
            endEventTime = startEventTime.plusHours(1);
        }
        //nothing duration, no end field or null value
        if (endEventTime == null) {
            return Optional.empty();
        }
        // Example: start 10:00 and end 10:05 is 5 minutes, under the minimum of 10, so end becomes
        // 10:10.
        if (Duration.between(startEventTime, endEventTime).toMinutes() < MINIMUM_DURATION_MINUTES) {
            endEventTime = startEventTime.plusMinutes(MINIMUM_DURATION_MINUTES);
        }
        return Optional.of(new CalendarEntry(entry, startEventTime, endEventTime));
    }

    /**
     * Rebuilds the field roles, then installs the app's own cell and entry views on the agenda,
     * week, day and month views, all coloured through colorGetter.
     */
    @Override
    public void onSetupFields(Map<String, FieldTemplate> fields) {
        obtainCalendarFields(fields);

        //customize agenda view
        calendarView.getDayPage().getAgendaView().setCellFactory(param -> new LibraryAgendaEntryCell(calendarView.getDayPage().getAgendaView(), colorGetter));

        //customize week view
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setWeekDayViewFactory(param -> {
            WeekDayView weekDayView = new WeekDayView();
            weekDayView.setEntryViewFactory(entry -> new LibraryDayEntryView(entry, colorGetter.apply(entry)));
            return weekDayView;
        });

        //customize day view
        calendarView.getDayPage().getDetailedDayView().getDayView().setEntryViewFactory(param -> new LibraryDayEntryView(param, colorGetter.apply(param)));

        //customize month view
        calendarView.getMonthPage().getMonthView().setEntryViewFactory(param -> new LibraryMonthEntryView(param, colorGetter.apply(param)));

        //customize year view
        calendarView.getYearPage().getMonthSheetView().setCellFactory(param -> new MonthSheetView.BadgeDateCell(param.getView(), param.getDate()));
        // Clicking a date on the year page opens a date popover after hiding any attached one
        // still open; returning true tells the calendar the request was handled.
        calendarView.getYearPage().setDateDetailsCallback(param -> {
            maybeHidePopOvers();
            datePopOver = new LibraryDatePopOver(param.getDateControl(), param.getLocalDate(), colorGetter);
            datePopOver.show(param.getOwner());
            return true;
        });
    }

    /**
     * Detached popovers are left open, so only the attached one is replaced.
     */
    private void maybeHidePopOvers() {
        if (datePopOver != null && datePopOver.isShowing() && !datePopOver.isDetached()) {
            datePopOver.hide();
        }
    }

    /**
     * Right-clicking an event first makes it the only selection, so the shared context menu acts
     * on that entry. The year page's month sheet gets no context menu.
     */
    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites,
                              Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        calendarView.setEntryContextMenuCallback(param -> {
            calendarView.getSelections().clear();
            calendarView.getSelections().add(param.getEntry());
            return contextMenu;
        });
        calendarView.getYearPage().getMonthSheetView().setContextMenu(null);
    }

    /**
     * Returns null when no start field is known. Otherwise builds an empty entry from the
     * library's fields with only the start field filled in.
     */
    private com.ixvara.mementofx.db.models.Entry createNewEntryByTime(LocalDateTime dateTime) {
        if (startEventTimeTemplate == null) {
            return null;
        }

        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        com.ixvara.mementofx.db.models.Entry entry = com.ixvara.mementofx.db.models.Entry.createEmpty(fields, library.getUuid());

        setDateTimeFieldValue(dateTime, entry, startEventTimeTemplate);

        return entry;
    }

    /**
     * Stores the time as a Date, reading it in the system default time zone.
     */
    private void setDateTimeFieldValue(LocalDateTime dateTime, com.ixvara.mementofx.db.models.Entry entry, FieldTemplate fieldTemplate) {
        EntryField field = entry.getField(fieldTemplate.getUuid());
        ((DateTimeFieldController)field.getController()).saveDateValue(field,
                Date.from(LocalDateTime.from(dateTime).atZone(ZoneId.systemDefault()).toInstant()));
    }

    @Override
    public void refresh() {

    }

    @Override
    public void refresh(com.ixvara.mementofx.db.models.Entry entry) {

    }

    /**
     * The index is not used; the event is found by UUID, and an unknown or unshown UUID changes
     * nothing.
     */
    @Override
    public void select(int index, String entryUUID) {
        final CalendarEntry entry = calendarEntries.get(entryUUID);
        if (entry != null) {
            calendarView.select(entry);
        }
    }

    @Override
    public void selectAll() {

    }

    @Override
    public void clearSelection() {
        calendarView.clearSelection();
    }

    @Override
    public BooleanProperty visible() {
        return calendarView.visibleProperty();
    }

    @Override
    public ObservableList<com.ixvara.mementofx.db.models.Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public ReadOnlyObjectProperty<com.ixvara.mementofx.db.models.Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public void setVisible(boolean visible) {
        calendarView.setVisible(visible);
    }

    /**
     * Saved page settings. Gson writes these fields under their own names, so renaming one stops
     * older saved state from filling it.
     */
    private static class CalendarViewState {
        private String selectedPage;
        private DayPage.DayPageLayout dayPageLayout;
        private DayViewBase.EarlyLateHoursStrategy dayEarlyLateHoursStrategy;
        private int dayLookAheadPeriodInDays;
        private int dayLookBackPeriodInDays;
        private int dayVisibleHours;

        private int weekPageNumberOfDays;
        private int weekVisibleHours;
        private DayViewBase.EarlyLateHoursStrategy weekEarlyLateHoursStrategy;
    }

    /**
     * Stores the selected page by simple class name plus the day and week settings as JSON under a
     * fixed key in the library's options, then commits. It runs on every change watched by
     * setChangeStateListeners.
     */
    private void saveCalendarViewState() {
        CalendarViewState state = new CalendarViewState();
        state.selectedPage = calendarView.getSelectedPageView().getClass().getSimpleName();
        //day page settings
        state.dayPageLayout = calendarView.getDayPage().getDayPageLayout();
        state.dayEarlyLateHoursStrategy = calendarView.getDayPage().getDetailedDayView().getEarlyLateHoursStrategy();
        state.dayVisibleHours = calendarView.getDayPage().getDetailedDayView().getVisibleHours();
        state.dayLookAheadPeriodInDays = calendarView.getDayPage().getAgendaView().getLookAheadPeriodInDays();
        state.dayLookBackPeriodInDays = calendarView.getDayPage().getAgendaView().getLookBackPeriodInDays();
        //week page settings
        state.weekPageNumberOfDays = calendarView.getWeekPage().getDetailedWeekView().getNumberOfDays();
        state.weekVisibleHours = calendarView.getWeekPage().getDetailedWeekView().getVisibleHours();
        state.weekEarlyLateHoursStrategy = calendarView.getWeekPage().getDetailedWeekView().getEarlyLateHoursStrategy();

        Database.DB.libraryOptionsString(library.getUuid()).put("library_calendar_view_state", new Gson().toJson(state));
        Database.DB.commit();
    }

    /**
     * Returns false when nothing is saved. A page name that is not Day, Week or Month, including
     * null, opens the year page.
     */
    private boolean restoreCalendarViewState() {
        String stateJson = Database.DB.libraryOptionsString(library.getUuid()).get("library_calendar_view_state");
        if (stateJson == null) {
            return false;
        }

        CalendarViewState state = new Gson().fromJson(stateJson, CalendarViewState.class);
        if (DayPage.class.getSimpleName().equals(state.selectedPage)) {
            calendarView.showDayPage();
        } else if (WeekPage.class.getSimpleName().equals(state.selectedPage)) {
            calendarView.showWeekPage();
        } else if (MonthPage.class.getSimpleName().equals(state.selectedPage)) {
            calendarView.showMonthPage();
        } else {
            calendarView.showYearPage();
        }
        //set day page settings
        calendarView.getDayPage().setDayPageLayout(state.dayPageLayout);
        calendarView.getDayPage().getDetailedDayView().setVisibleHours(state.dayVisibleHours);
        calendarView.getDayPage().getDetailedDayView().setEarlyLateHoursStrategy(state.dayEarlyLateHoursStrategy);
        calendarView.getDayPage().getAgendaView().setLookAheadPeriodInDays(state.dayLookAheadPeriodInDays);
        calendarView.getDayPage().getAgendaView().setLookBackPeriodInDays(state.dayLookBackPeriodInDays);
        //set week page settings
        calendarView.getWeekPage().getDetailedWeekView().setNumberOfDays(state.weekPageNumberOfDays);
        calendarView.getWeekPage().getDetailedWeekView().setVisibleHours(state.weekVisibleHours);
        calendarView.getWeekPage().getDetailedWeekView().setEarlyLateHoursStrategy(state.weekEarlyLateHoursStrategy);

        return true;
    }

    /**
     * Each listed setting saves the whole state as soon as it changes.
     */
    private void setChangeStateListeners() {
        calendarView.selectedPageProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getDayPage().dayPageLayoutProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getDayPage().getDetailedDayView().visibleHoursProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getDayPage().getDetailedDayView().earlyLateHoursStrategyProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getDayPage().getAgendaView().lookAheadPeriodInDaysProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getDayPage().getAgendaView().lookBackPeriodInDaysProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());

        calendarView.getWeekPage().getDetailedWeekView().numberOfDaysProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getWeekPage().getDetailedWeekView().visibleHoursProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());
        calendarView.getWeekPage().getDetailedWeekView().earlyLateHoursStrategyProperty().addListener((observable, oldValue, newValue) -> saveCalendarViewState());

    }

    /**
     * Calendar event tied to one memento entry. Its id is the entry's UUID, the key used in
     * calendarEntries. Changes made in the calendar are written back to the entry's fields.
     */
    public class CalendarEntry extends Entry<String> {
        private com.ixvara.mementofx.db.models.Entry mementoEntry;

        public CalendarEntry(com.ixvara.mementofx.db.models.Entry mementoEntry, LocalDateTime start, LocalDateTime end) {
            super(mementoEntry.getTitle());

            setId(mementoEntry.getUUID());
            // The interval is set before the listeners below are added, so building an event does
            // not write or persist the entry.
            setInterval(start, end);
            this.mementoEntry = mementoEntry;

            startDateProperty().addListener((observable, oldValue, newValue) -> changeEntryTimeField(mementoEntry,
                    getStartAsLocalDateTime(), startEventTimeTemplate));
            startTimeProperty().addListener((observable, oldValue, newValue) -> changeEntryTimeField(mementoEntry,
                    getStartAsLocalDateTime(), startEventTimeTemplate));

            // When there is an end field, moving or resizing writes the end time into it.
            // Otherwise, if there is a duration field, any change of interval writes the new
            // length into that field.
            if (endEventTimeTemplate != null) {
                endDateProperty().addListener((observable, oldValue, newValue) -> changeEntryTimeField(mementoEntry,
                        getEndAsLocalDateTime(), endEventTimeTemplate));
                endTimeProperty().addListener((observable, oldValue, newValue) -> changeEntryTimeField(mementoEntry,
                        getEndAsLocalDateTime(), endEventTimeTemplate));
            } else if (durationEventTimeTemplate != null) {
                intervalProperty().addListener((observable, oldValue, newValue) -> changeEntryDurationField(mementoEntry,
                        getDuration(), durationEventTimeTemplate));
            }
        }

        /**
         * Reads the entry's colour field each time it is called, so edits to that field show on
         * the next redraw.
         */
        public Color getColor() {
            Integer colorInt = null;
            if (colorFieldTemplate != null) {
                EntryField colorField = mementoEntry.getField(colorFieldTemplate.getUuid());
                colorInt = ((IColoredField)colorField.getController()).getColor(colorField);
            }
            return colorInt != null ? ColorUtils.colorFromInt(colorInt)
                                    : defaultEventColor;
        }

        @Nonnull
        public com.ixvara.mementofx.db.models.Entry getMementoEntry() {
            return mementoEntry;
        }

        /**
         * Writes the new time into the given date-time field and persists the entry.
         */
        private void changeEntryTimeField(com.ixvara.mementofx.db.models.Entry mementoEntry, LocalDateTime dateTime, FieldTemplate fieldTemplate) {
            EntriesCalendarView.this.setDateTimeFieldValue(dateTime, mementoEntry, fieldTemplate);
            persistEntry(mementoEntry);
        }

        /**
         * Number fields get minutes, or hours for the DURATION_HOUR role: 5400 seconds becomes
         * 90.0 minutes or 1.5 hours. Duration fields get milliseconds. The entry is persisted only
         * when the stored value differs, so a move that keeps the length saves nothing here.
         */
        private void changeEntryDurationField(com.ixvara.mementofx.db.models.Entry mementoEntry, Duration duration, FieldTemplate fieldTemplate) {
            if (fieldTemplate.getController() instanceof NumberFieldController) {
                double durationNumber = duration.getSeconds() / 60f; //把秒变成分钟
                if (fieldTemplate.getCalendarRole() == CalendarRoles.DURATION_HOUR) {
                    durationNumber = durationNumber / 60.0;
                }
                NumberFieldController numberFieldController = ((NumberFieldController) fieldTemplate.getController());
                EntryField numberField = mementoEntry.getField(fieldTemplate.getUuid());
                if (numberFieldController.getDoubleValue(numberField) != durationNumber) {
                    numberFieldController.setDoubleValue(numberField, durationNumber);
                    persistEntry(mementoEntry);
                }
            } else if (fieldTemplate.getController() instanceof DurationFieldController) {
                double durationMs = duration.toMillis(); //把秒变成毫秒
                DurationFieldController durationFieldController = ((DurationFieldController) fieldTemplate.getController());
                EntryField durationField = mementoEntry.getField(fieldTemplate.getUuid());
                if (durationFieldController.getDoubleValue(durationField) != durationMs) {
                    durationField.getContent().setRealContent(durationMs);
                    persistEntry(mementoEntry);
                }
            }
        }

        /**
         * Saves the entry, posts a change event that only refreshes the list, and restarts the
         * push timer.
         */
        private void persistEntry(com.ixvara.mementofx.db.models.Entry mementoEntry) {
            mementoEntry.persist();
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(mementoEntry, false).setOnlyRefreshList(true)).now();
            //после обновления сущности делаем задержку и запускаем пуш сущностей
            pushEntriesTimer.restart();
        }
    }
}
