/*
 * Checks four things: "and"/"or" filter groups over one rule per field type, each type's filter
 * editor giving back the rule it was opened with, manual-order keys for a moved entry, and the
 * messages of field validation rules. The setup runs once and fills shared static state that every
 * test reads: one template per TYPES row, and two entries, a and b, holding each row's values.
 * rule() parses a row's JSON into that type's rule class. item() pairs a rule with its template's
 * uuid. passing() reports which of a and b a group accepts. TestApp.start() must run before any
 * template is built.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.FindingFixture.choices;
import static com.ixvara.mementofx.FindingFixture.entry;
import static com.ixvara.mementofx.FindingFixture.field;
import static com.ixvara.mementofx.FindingFixture.library;
import static com.ixvara.mementofx.FindingFixture.set;
import static com.ixvara.mementofx.FindingFixture.title;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LibraryFilter.FilterGroup;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ValidationDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.resources.CommonStrings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the finding jobs rest on: "and"/"or" filter groups over each field type's rules (and
 * each type's filter editor keeping its rule), the manual-order keys a moved entry gets, and the
 * messages of field validation rules.
 */
class FindingRulesTest {

    /** Per field type: values of entries A and B, a rule only A meets and one only B meets. */
    static final String[][] TYPES = {
            {"ft_string", "apple pie", "Banana", "{'type':0,'t':'apple'}", "{'type':2,'t':'banana'}"},
            {"ft_int", "3", "10", "{'t':0,'v':5}", "{'t':1,'v':5}"},
            {"ft_real", "1.5", "2.5", "{'t':6,'v':1,'v2':2}", "{'t':2,'v':2.5}"},
            {"ft_rating", "1", "4", "{'t':0,'v':2}", "{'t':1,'v':3}"},
            {"ft_duration", "1800000", "7200000", "{'t':0,'v':3600000}", "{'t':1,'v':3600000}"},
            {"ft_date", "2024-03-15T00:00", "2024-06-01T00:00", "{'t':6,'s':MARCH}", "{'t':6,'s':JUNE}"},
            {"ft_date_time", "2024-03-15T10:00", "2024-06-01T10:00", "{'t':6,'s':MARCH}", "{'t':6,'s':JUNE}"},
            {"ft_str_list", "Red", "Green", "{'c':[Red]}", "{'c':[Green],'type':'EQUAL'}"},
            {"ft_radiobutton", "Red", "Green", "{'c':[Red],'type':'IS_ONE_OF'}", "{'c':[Red],'type':'IS_NOT_ONE_OF'}"},
            {"ft_multy_str_list", "Red,Blue", "Green", "{'c':[Blue]}", "{'c':[Red],'type':'IS_NOT_ONE_OF'}"},
            {"ft_checkboxes", "Red,Blue", "Green", "{'c':[Red,Blue],'type':'EQUAL'}", "{'c':[Green],'type':'EQUAL'}"},
            {"ft_tags", "red blue", "green", "{'tags':['blue']}", "{'tags':['red'],'type':'IS_NOT_ONE_OF'}"}};

    /**
     * Kept in TYPES order, so index i in templates and in TYPES names the same field type; item()
     * depends on this.
     */
    static final List<FieldTemplate> templates = new ArrayList<>();
    static Entry a;
    static Entry b;

    @BeforeAll
    static void twoEntries() throws Exception {
        TestApp.start();
        // Numbers start at 1 and follow TYPES order, so every template gets a distinct number.
        int n = 1;
        for (String[] type : TYPES) {
            FieldTemplate t = field(type[0], type[0]);
            // Choice-based types get their items first, so that the values set below and the
            // title-to-code lookups in rule() find "Red", "Green" and "Blue".
            if (t.getController() instanceof ChoiceFieldControllerBase) {
                choices(t, "Red", "Green", "Blue");
            }
            t.setLibUUID("rules");
            t.setNumber(n++);
            templates.add(t);
        }
        // Both entries are built from the same template list and the same library uuid, so every
        // template has a field in each entry.
        a = Entry.createEmpty(templates, "rules");
        b = Entry.createEmpty(templates, "rules");
        for (int i = 0; i < TYPES.length; i++) {
            set(a.getField(templates.get(i).getUuid()), TYPES[i][1]);
            set(b.getField(templates.get(i).getUuid()), TYPES[i][2]);
        }
    }

    /** A rule of the template's filter from its stored (JSON) form, choice titles written as their codes. */
    static IFilterRules rule(FieldTemplate t, String json) {
        // Quotes are swapped so TYPES can write JSON with single quotes; then MARCH and JUNE
        // become month() text, which supplies the 's' value and appends an 'e' key.
        String text = json.replace('\'', '"')
                .replace("MARCH", month(3)).replace("JUNE", month(6));
        if (t.getController() instanceof ChoiceFieldControllerBase) {
            // The choice items supply the codes that the stored rule holds in place of titles.
            ChoiceFieldControllerBase.ChoiceItems items = ((ChoiceFieldControllerBase) t.getController()).listItems(t);
            Matcher m = Pattern.compile("Red|Green|Blue").matcher(text);
            StringBuilder coded = new StringBuilder();
            // Each Red, Green or Blue is replaced in place by its item's code, looked up by the
            // lowercased title.
            while (m.find()) {
                m.appendReplacement(coded, String.valueOf(items.findByTitle(m.group().toLowerCase()).getCode()));
            }
            text = m.appendTail(coded).toString();
        }
        // The target class comes from the filter's default rules, so each field type parses into
        // its own rule shape.
        return ModelUtils.gson.fromJson(text, t.getController().getFilter().createDefaultRules().getClass());
    }

    /** The start of the month in 2024 and, as "e", its last millisecond. */
    static String month(int month) {
        // Example: month(3) gives the local-zone epoch milliseconds of 2024-03-01 00:00, and as
        // "e" the next month's start minus 1 ms, so the range includes 15 March for both date
        // rows.
        LocalDate first = LocalDate.of(2024, month, 1);
        long start = first.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = first.plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
        return start + ",'e':" + end;
    }

    /**
     * Children may be filter items or nested groups; the nested case in the test relies on that.
     */
    static FilterGroup group(int type, Object... children) {
        FilterGroup group = new FilterGroup(type);
        group.getChilds().addAll(Arrays.asList(children));
        return group;
    }

    /**
     * which = 0 picks the rule that only A meets (column 3), and which = 1 picks the rule that
     * only B meets (column 4).
     */
    static LibraryFilter.FilterItem item(int type, int which) {
        return new LibraryFilter.FilterItem(templates.get(type).getUuid(), rule(templates.get(type), TYPES[type][3 + which]));
    }

    /**
     * Returns "A", "B", "AB" or "", so a single string comparison covers both entries.
     */
    static String passing(FilterGroup group) {
        return (group.test(a) ? "A" : "") + (group.test(b) ? "B" : "");
    }

    @Test
    void andOrGroupsOverEachFieldType() {
        // Per type: a one-rule group passes only its own entry whichever way it joins. Both rules
        // joined by "and" pass nobody, because no entry meets both. Joined by "or" they pass both.
        for (int i = 0; i < TYPES.length; i++) {
            String type = TYPES[i][0];
            assertEquals("A", passing(group(FilterGroup.GROUP_BY_AND, item(i, 0))), type);
            assertEquals("B", passing(group(FilterGroup.GROUP_BY_OR, item(i, 1))), type);
            assertEquals("", passing(group(FilterGroup.GROUP_BY_AND, item(i, 0), item(i, 1))), type + ": and");
            assertEquals("AB", passing(group(FilterGroup.GROUP_BY_OR, item(i, 0), item(i, 1))), type + ": or");
            // The inner "and" group passes nobody, so the outer "or" is left with B's rule alone
            // and gives "B".
            assertEquals("B", passing(group(FilterGroup.GROUP_BY_OR, group(FilterGroup.GROUP_BY_AND, item(i, 0), item(i, 1)), item(i, 1))), type + ": nested");
        }
        // Mixes ft_string's A-only rule with ft_str_list's B-only rule, so groups also combine
        // rules across fields.
        assertEquals("AB", passing(group(FilterGroup.GROUP_BY_OR, item(0, 0), item(7, 1))), "or across types");
        assertEquals("", passing(group(FilterGroup.GROUP_BY_AND, item(0, 0), item(7, 1))), "and across types");
        // A group with no children accepts every entry.
        assertEquals("AB", passing(group(FilterGroup.GROUP_BY_AND)), "an empty and group holds for all");
    }

    @Test
    void eachFilterEditorGivesBackItsRule() throws Exception {
        for (int i = 0; i < TYPES.length - 1; i++) { // the tags editor lists the tags stored in the library
            FieldTemplate t = templates.get(i);
            for (int which = 0; which < 2; which++) {
                // Each of the row's two rules is loaded into the editor on the FX thread and read
                // back with saveRule.
                IFilterRules rule = rule(t, TYPES[i][3 + which]);
                @SuppressWarnings("unchecked")
                IFieldFilter<IFilterRules> filter = t.getController().getFilter();
                IFilterRules edited = fx(() -> filter.saveRule(filter.createFilterOption(rule, t)));
                // Comparing the Gson serialisations compares every serialised field of the rule at
                // once.
                assertEquals(ModelUtils.gson.toJson(rule), ModelUtils.gson.toJson(edited), TYPES[i][0]);
            }
        }
    }

    @Test
    void aMovedEntryGetsAKeyBetweenItsNeighbours() throws Exception {
        FindingFixture.signedIn(false);
        LocalLibrary library = library("Order", title("Name"));
        List<Entry> list = new ArrayList<>();
        // C, D and E are one apart, so no whole key fits between C and D.
        long[] keys = {11000, 12000, 13000, 13001, 13002};
        for (int i = 0; i < keys.length; i++) {
            Entry e = entry(library, "Name", "ABCDE".substring(i, i + 1));
            e.setOrderTime(keys[i]);
            e.persist();
            list.add(e);
        }
        // E moves between C (13000) and D (13001); with no free key, E gets 14000 and D is pushed
        // to 15000, each a 1000 step above its predecessor. The list is now A B C E D.
        assertEquals("E14000 D15000", move(list, 4, 3) + " " + keys(list, 4, 4), "no free key between C and D: renumbered a step apart while needed");
        // D moves between A (11000) and B (12000) and takes the midpoint, 11500.
        assertEquals("D11500", move(list, 4, 1), "halfway between A and B");
        // E moves to the front and gets 11000 − 1000 = 10000.
        assertEquals("E10000", move(list, 4, 0), "first: a step before the old first");
        // A moves to the end and gets C's 13000 + 1000 = 14000.
        assertEquals("A14000", move(list, 1, 4), "last: a step after the old last");
        assertEquals("E10000 D11500 B12000 C13000 A14000", keys(list, 0, 4));
        // Entries are reloaded from the database and sorted by manual order; matching the
        // in-memory list shows that the new keys were persisted.
        List<Entry> stored = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), ModelUtils.getFields(library.getUuid()), 0, library.getUuid());
        stored.sort(stored.get(0).getManualOrderComparator());
        assertEquals(list.stream().map(Entry::getTitle).collect(Collectors.toList()), stored.stream().map(Entry::getTitle).collect(Collectors.toList()), "the keys are stored");
    }

    /** Moves the entry at from to to, as a drag does, and gives its title and new key. */
    static String move(List<Entry> list, int from, int to) throws Exception {
        // The list is reordered before the keys are set, so setOrderTimeBetween sees the moved
        // entry at index to with its new neighbours.
        Entry e = list.remove(from);
        list.add(to, e);
        // Run on the FX thread; the lambda returns null only because fx() needs a result.
        fx(() -> {
            ManualSortHelper.setOrderTimeBetween(list, to);
            return null;
        });
        // Title plus key, e.g. "D11500".
        return e.getTitle() + e.getOrderTime();
    }

    static String keys(List<Entry> list, int from, int to) {
        // Both ends are included, so keys(list, 4, 4) gives the single entry at index 4.
        return list.subList(from, to + 1).stream().map(e -> e.getTitle() + e.getOrderTime()).collect(Collectors.joining(" "));
    }

    @Test
    void validationMessagesComeFromTheRuleUnlessOwnTextIsGiven() throws Exception {
        FieldTemplate amount = templates.get(1);
        // An ft_int rule with 't' 1 and 'v' 5; the expected text below shows it reads as "greater"
        // with the value written as 5.0.
        IFilterRules greater = rule(amount, "{'t':1,'v':5}");
        assertEquals(CommonStrings.getString("filter.greater") + " 5.0", new FieldValidationRule(greater, null).buildValidationMessage(amount));
        // Any non-empty text of its own replaces the text built from the rule.
        assertEquals("At least six", new FieldValidationRule(greater, "At least six").buildValidationMessage(amount));
        // An empty message counts like null, so the ft_string rule's text ("contains" plus apple)
        // is shown.
        assertEquals(CommonStrings.getString("filter.contains") + " apple", new FieldValidationRule(rule(templates.get(0), "{'t':'apple'}"), "").buildValidationMessage(templates.get(0)));

        // A toJson/fromJson round trip keeps both the message and the rule.
        FieldValidationRule stored = FieldValidationRule.fromJson(new FieldValidationRule(greater, "At least six").toJson(), amount);
        assertEquals("At least six", stored.getMsg());
        // The predicate built from the stored rule refuses a's 3 and accepts b's 10.
        LibraryFilter.EntryPredicate valid = new LibraryFilter.EntryPredicate(stored.createFilterItem(amount));
        assertEquals("B", (valid.test(a) ? "A" : "") + (valid.test(b) ? "B" : ""), "3 is refused, 10 passes");
        // Empty stored JSON gives no rule at all.
        assertNull(FieldValidationRule.fromJson("", amount), "no rule: no validation");

        // The dialog is opened on the stored rule, which has its own message; clearing
        // #customMessage makes getResult drop that message.
        ValidationDialog dialog = fx(() -> new ValidationDialog(stored, amount));
        FieldValidationRule plain = fx(() -> {
            ((CheckBox) dialog.getDialogPane().lookup("#customMessage")).setSelected(false);
            return dialog.getController().getResult();
        });
        assertNull(plain.getMsg(), "without its own message the rule's words are shown");
        // Dropping the message leaves the rule itself unchanged.
        assertEquals(ModelUtils.gson.toJson(greater), ModelUtils.gson.toJson(plain.getRule()));
    }
}
