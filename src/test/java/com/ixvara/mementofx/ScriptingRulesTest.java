/*
 * Checks the rules of calculation expressions, JavaScript script fields, triggers and autofill by
 * driving the program's own evaluators, managers and layout builder. A one-time setup creates two
 * local libraries shared by every test: Parts (Name, Cost) and Kits (Name plus a link to Parts
 * carrying an integer Count attribute per link). Helpers build throwaway field templates and
 * entries, attach a calculation or script field at a fixed number, run the evaluator and read that
 * field's content back. Each test then compares the stored real or text content with values traced
 * by hand. The autofill test runs its UI steps on the FX thread and sets a system property only
 * for its own duration.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.themoviedb.TheMovieDBMovieSource;
import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextInputControl;
import javafx.scene.layout.AnchorPane;

import net.sourceforge.jeval.Evaluator;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of calculations, script values, triggers and autofill, through the program's classes. */
class ScriptingRulesTest {

    /**
     * Every date is turned into seconds at local midnight in this zone, so the expected values are
     * built the same way as the stored dates on any machine.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    /**
     * Parts library: Name is field 1 and Cost is field 2. The aggregation and script tests put
     * their linked entries here.
     */
    private static LocalLibrary parts;
    /**
     * Kits library: Name plus the Parts link. Its UUID is also reused as the owning library of the
     * throwaway templates.
     */
    private static LocalLibrary kits;

    /**
     * Runs once before all tests. The database must be ready before any library is made, and Parts
     * must exist before the link can point at it.
     */
    @BeforeAll
    static void libraries() throws Exception {
        TestApp.database();
        parts = local("Parts", field("Name", "ft_string"), field("Cost", "ft_real"));
        // The link field is fully set up (target library and attribute templates) before Kits is
        // created, so it is stored with that setup.
        FieldTemplate link = field("Parts", "ft_lib_entry");
        LinkToEntryFieldController links = (LinkToEntryFieldController) link.getController();
        links.setSlaveLibraryUUID(link, parts);
        // Count is the per-link integer attribute that the aggregation test reads as
        // "parts?count".
        FieldTemplate count = field("Count", "ft_int");
        count.setNumber(1);
        links.saveAttributeTemplates(link, List.of(count));
        kits = local("Kits", field("Name", "ft_string"), link);
    }

    /** A library of this computer only (the rules need no cloud). */
    private static LocalLibrary local(String title, FieldTemplate... fields) {
        // One fresh UUID names the library and is written into every field's libUUID, tying the
        // templates to it.
        String uuid = MyUUIDGenerator.generate();
        LocalLibrary library = new LocalLibrary(uuid, "tester", "nova:check.png");
        library.setTitle(title);
        // Numbers and orders start at 1 in argument order, so local("Parts", Name, Cost) gives
        // Name 1 and Cost 2, and entry.getField(n) finds the n-th argument.
        for (int n = 1; n <= fields.length; n++) {
            fields[n - 1].setLibUUID(uuid);
            fields[n - 1].setNumber(n);
            fields[n - 1].setOrder(n);
            // Each template is stored under the library's UUID, keyed by its own UUID, before the
            // library itself is persisted.
            Database.DB.fields(uuid).put(fields[n - 1].getUuid(), fields[n - 1].createModel());
        }
        library.persist();
        // Dropping the cached template list makes later getFields lookups for this library read
        // the templates just stored.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(uuid);
        return library;
    }

    /**
     * Makes an unsaved template with a fresh UUID, looking the controller up by its type code;
     * number and library are set by the caller.
     */
    private static FieldTemplate field(String title, String code) {
        return new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController(code), null);
    }

    /**
     * Exact title match among the library's stored templates; orElseThrow fails the test when no
     * template has that title.
     */
    private static FieldTemplate template(LocalLibrary library, String title) {
        return com.ixvara.mementofx.db.models.ModelUtils.getFields(library.getUuid()).stream()
                .filter(t -> t.getTitle().equals(title)).findFirst().orElseThrow();
    }

    /**
     * Epoch seconds of local midnight; seconds(2024, 2, 20) is what dateAdd(#{bought}, -10) should
     * give for a bought date of 2024-03-01.
     */
    private static long seconds(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(ZONE).toEpochSecond();
    }

    /** An entry of Name, Price, Qty, Bought and a calculation field (number 9) with this expression. */
    private static EntryField calc(String expression, int resultType, String name, Double price, Integer qty, LocalDate bought) {
        // These templates are never stored; the loop numbers them 1 to 5 in list order, so Name,
        // Price, Qty and Bought are fields 1 to 4 and expressions reach them as #{name}, #{price},
        // #{qty} and #{bought}.
        FieldTemplate n = field("Name", "ft_string"), p = field("Price", "ft_real"), q = field("Qty", "ft_int"), b = field("Bought", "ft_date");
        FieldTemplate c = field("Result", "ft_calc");
        int number = 1;
        for (FieldTemplate t : List.of(n, p, q, b, c)) {
            t.setNumber(number++);
            t.setLibUUID(kits.getUuid());
        }
        // The result field is then renumbered to 9, the number both helpers and the callers read
        // back.
        c.setNumber(9);
        ((ScriptFieldControllerBase) c.getController()).setCalcOptions(c, new CalcOptions().setExpression(expression).setResultType(resultType));
        Entry entry = Entry.createEmpty(List.of(n, p, q, b, c), kits.getUuid());
        // Null name, price or qty leave the content empty, which the default-value test relies on.
        entry.getField(1).getContent().setStringContent(name);
        entry.getField(2).getContent().setRealContent(price);
        entry.getField(3).getContent().setIntContent(qty);
        ((DateBaseFieldController<?>) b.getController()).saveDateValue(entry.getField(4),
                bought != null ? Date.from(bought.atStartOfDay(ZONE).toInstant()) : null);
        // The evaluator writes the result into field 9 itself: result type 0 fills the real
        // content, type 4 the text content.
        new CalcEvaluator(c).evaluate(entry);
        return entry.getField(9);
    }

    /**
     * Number result of the expression over a fixed entry Pen, 2.5, 4, 2024-03-01; for example
     * "#{price} * #{qty}" gives 2.5 * 4 = 10.
     */
    private static Double number(String expression) {
        return calc(expression, 0, "Pen", 2.5, 4, LocalDate.of(2024, 3, 1)).getContent().getRealContent();
    }

    /**
     * Same fixed entry as number(), but result type 4, read as text.
     */
    private static String text(String expression) {
        return calc(expression, 4, "Pen", 2.5, 4, LocalDate.of(2024, 3, 1)).getContent().getStringContent();
    }

    @Test
    void eachCalculationFunction() {
        assertEquals(10.0, number("#{price} * #{qty}"));
        // dateAdd(2024-03-01, 29) is 2024-03-30, and daysBetween counts the 29 days back between
        // them.
        assertEquals(29.0, number("daysBetween(#{bought}, dateAdd(#{bought}, 29))"), "2024 is a leap year");
        // Going back 10 days from March 1 passes February 29, so the result is the seconds of
        // February 20.
        assertEquals((double) seconds(2024, 2, 20), number("dateAdd(#{bought}, -10)"));
        // daysBetween is signed: a later first date gives -1, not 1.
        assertEquals(-1.0, number("daysBetween(dateAdd(#{bought}, 1), #{bought})"));
        // now() is in epoch seconds, so it must lie within 5 seconds of the JVM clock.
        assertTrue(Math.abs(number("now()") - System.currentTimeMillis() / 1000.0) < 5);
        // With a digit count the text is padded to two places; without one the shortest form "2.5"
        // is used.
        assertEquals("2.50", text("numberToString(#{price}, 2)"));
        assertEquals("2.5", text("numberToString(#{price})"));
        // Formatting follows the JVM's default DateFormat and locale, so the expected texts are
        // built with those same formatters.
        assertEquals(DateFormat.getDateInstance().format(new Date(seconds(2024, 3, 1) * 1000)), text("secToDate(#{bought})"));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(seconds(2024, 3, 1) * 1000)), text("secToDateTime(#{bought})"));
        // Adding 3600 to the seconds moves the time one hour past midnight.
        assertEquals(DateFormat.getTimeInstance().format(new Date(seconds(2024, 3, 1) * 1000 + 3_600_000)), text("secToTime(#{bought} + 3600)"));
        // 90000 seconds is 25 hours, one day and one hour; only the leading "1 " is checked, not
        // the unit words.
        assertTrue(text("secToDuration(90000)").startsWith("1 "), "a day and an hour: " + text("secToDuration(90000)"));
        assertEquals("1 hour", text("relativeTimeStr(now() - 3600)"));
        // Zero seconds yields an empty text rather than a very old relative time.
        assertEquals("", text("relativeTimeStr(0)"));
        String soon = text("relativeTimeStr(now() + 3600)");
        // Time passes between now() in the expression and the later relative-time computation, so
        // an hour ahead may show as 59 minutes.
        assertTrue(soon.equals("1 hour") || soon.startsWith("59 minutes"), "a time an hour ahead: " + soon);
        assertEquals("many", text("if(#{qty} > 3, 'many', 'few')"));
        assertEquals(1.0, number("if(#{qty} < 3, 5, 1)"));
        // qty 4 is compared with 3 and then with 4.0; 4 matching 4.0 shows the comparison is
        // numeric. An odd last argument is the default.
        assertEquals("four", text("switch(#{qty}, 3, 'three', 4.0, 'four', 'other')"));
        assertEquals("other", text("switch(#{name}, 'Ink', 'three', 'other')"));
        // No case matches and there is no default, so the result is the empty text.
        assertEquals("", text("switch(#{name}, 'Ink', 'ink')"));
        // round(2.5) = 3, abs(-0.5) = 0.5 and max(0.5, -1) = 0.5, so 3 + 0.5 - 0.5 = 3.
        assertEquals(3.0, number("round(#{price})") + number("abs(-0.5)") - number("max(0.5, -1)"));
        // toUpperCase gives "PEN", length("abc") is 3, and + joins the texts into "PEN3".
        assertEquals("PEN3", text("toUpperCase(#{name}) + numberToString(length(concat('a', 'bc')))"));
    }

    @Test
    void theFunctionsDialogListsEveryFunctionTheEvaluatorKnows() throws Exception {
        String xml = IOUtils.toString(getClass().getResourceAsStream("/xml/calc_functions.xml"), "UTF-8");
        Set<String> listed = new TreeSet<>();
        // Captures the function name before "(" in each f element's name attribute, for example
        // "dateAdd" from name="dateAdd(...".
        Matcher m = Pattern.compile("<f name=\"([A-Za-z0-9]+)\\(").matcher(xml);
        while (m.find()) {
            listed.add(m.group(1));
        }
        // Reflection reads jeval Evaluator's private function map from a CalcEvaluator, giving
        // every function actually registered.
        Field functions = Evaluator.class.getDeclaredField("functions");
        functions.setAccessible(true);
        FieldTemplate c = field("Result", "ft_calc");
        Set<String> known = new TreeSet<>(((Map<String, ?>) functions.get(new CalcEvaluator(c))).keySet());
        // Equal sorted sets mean the dialog lists no function the evaluator lacks and misses none
        // it has.
        assertEquals(known, listed);
        for (String group : List.of("math", "text", "date", "logic", "links")) {
            assertTrue(xml.contains("<group name=\"calc.group." + group + "\">"));
        }
    }

    @Test
    void textIsQuotedAndEmptyValuesHaveDefaults() {
        // A text value becomes a single-quoted literal with each inner quote doubled: it's becomes
        // 'it''s'.
        assertEquals("'it''s'", CalcEvaluator.getCalcVariableValue(fieldWith("ft_string", f -> f.getContent().setStringContent("it's"))));
        // Large reals are written out in full, with no exponent, as 10000000000.
        assertEquals("10000000000", CalcEvaluator.getCalcVariableValue(fieldWith("ft_real", f -> f.getContent().setRealContent(1e10))));
        assertEquals("0", CalcEvaluator.getCalcVariableValue(fieldWith("ft_int", f -> { })), "an empty number is 0");
        assertEquals("''", CalcEvaluator.getCalcVariableValue(fieldWith("ft_string", f -> { })), "an empty text is ''");
        assertEquals("Pen!", calc("#{name} + '!'", 4, "Pen", null, null, null).getContent().getStringContent());
        String quoted = calc("#{name} + '!'", 4, "it's", null, null, null).getContent().getStringContent();
        // Only the start and end are checked, so the form the inner quote takes in the result is
        // left open.
        assertTrue(quoted.startsWith("it") && quoted.endsWith("s!"), "a quote inside the text keeps it one text: " + quoted);
        // Empty price and qty both count as 0, so their sum is 0.
        assertEquals(0.0, calc("#{price} + #{qty}", 0, null, null, null, null).getContent().getRealContent());
        // The name is lower-cased and the leading "2" and the "+" each become "_", turning
        // "2D+Size" into "_d_size".
        assertEquals("_d_size", CalcEvaluator.escapeVariableName("2D+Size"));
        // A text result where a number is wanted: no number, the error as the text.
        EntryField wrong = calc("#{name}", 0, "Pen", null, null, null);
        // A text where a number result is wanted leaves the real content null and puts a non-empty
        // message in the text content.
        assertNull(wrong.getContent().getRealContent());
        assertFalse(wrong.getContent().getStringContent().isEmpty());
    }

    /**
     * One unsaved template numbered 1 in Kits; the consumer sets the content, and an empty
     * consumer leaves it unset.
     */
    private static EntryField fieldWith(String code, java.util.function.Consumer<EntryField> value) {
        FieldTemplate t = field("F", code);
        t.setNumber(1);
        t.setLibUUID(kits.getUuid());
        EntryField f = Entry.createEmpty(List.of(t), kits.getUuid()).getField(1);
        value.accept(f);
        return f;
    }

    @Test
    void aggregationsOverLinkedEntries() throws Exception {
        // Costs 0.5, -0.25 and 4.0 sum to 4.25; the parts are persisted so links can find them by
        // UUID.
        Entry bolt = part("Bolt", 0.5), nut = part("Nut", -0.25), gear = part("Gear", 4.0);
        // Built from the stored Kits templates, so the entry has the Parts link field.
        Entry kit = Entry.createEmpty(com.ixvara.mementofx.db.models.ModelUtils.getFields(kits.getUuid()), kits.getUuid());
        FieldTemplate link = template(kits, "Parts");
        EntryField links = kit.getField(link.getUuid());
        LinkToEntryFieldController.RelationAttributes counts = new LinkToEntryFieldController.RelationAttributes();
        FieldTemplate count = ((LinkToEntryFieldController) link.getController()).getAttributeTemplates(link).get(0);
        // i is each link's position; counts pairs position and Count template with the count
        // content: Bolt 10, Nut 4, Gear 2.
        int i = 0;
        for (Entry e : List.of(bolt, nut, gear)) {
            links.getContent().addRef(e.getUUID());
            com.ixvara.mementofx.db.models.FieldContent c = new com.ixvara.mementofx.db.models.FieldContent();
            c.setIntContent(List.of(10, 4, 2).get(i));
            counts.put(i++, count.getUuid(), c);
        }
        // Attributes are saved after all refs are added, so every position has its link.
        link.getController().setAttributes(links.getContent(), counts);
        Map<String, Object> expected = new java.util.LinkedHashMap<>();
        expected.put("#{parts@sum.cost}", 4.25);
        expected.put("#{parts@avg.cost}", 4.25 / 3);
        expected.put("#{parts@min.cost}", -0.25);
        expected.put("#{parts@max.cost}", 4.0);
        expected.put("#{parts@size}", 3.0);
        // A plain reference takes the first part (0.5) and @2 the third (Gear, 4.0), so indexes
        // start at 0: 0.5 + 4.0 = 4.5.
        expected.put("#{parts.cost} + #{parts@2.cost}", 4.5);
        // Index 5 is past the three links and yields 0.
        expected.put("#{parts@5.cost}", 0.0);
        // First part's count 10 plus third part's count 2 gives 12.
        expected.put("#{parts?count} + #{parts@2?count}", 12.0);
        expected.put("refSum('parts.cost')", 4.25);
        expected.put("refAvg('parts.cost')", 4.25 / 3);
        expected.put("refMin('parts.cost')", -0.25);
        expected.put("refMax('parts.cost')", 4.0);
        // Cost times count per link: 0.5 * 10 - 0.25 * 4 + 4.0 * 2 = 5 - 1 + 8 = 12.
        expected.put("refSum('parts.cost', 'parts?count')", 12.0);
        // With '@add', cost plus count per link gives 10.5, 3.75 and 6, whose maximum is 10.5.
        expected.put("refMax('parts.cost', 'parts?count', '@add')", 10.5);
        for (Map.Entry<String, Object> e : expected.entrySet()) {
            // Each expression goes into a fresh result field with a number result, within 1e-9,
            // with the expression as the failure message.
            assertEquals((Double) e.getValue(), linked(kit, e.getKey(), 0).getContent().getRealContent(), 1e-9, e.getKey());
        }
        // Summing a text field with a text result joins the names with spaces.
        assertEquals("Bolt Nut Gear", linked(kit, "#{parts@sum.name}", 4).getContent().getStringContent());

        // A link whose entry is gone keeps its place, so each count stays with its own part.
        Entry gapped = Entry.createEmpty(com.ixvara.mementofx.db.models.ModelUtils.getFields(kits.getUuid()), kits.getUuid());
        EntryField gappedLinks = gapped.getField(link.getUuid());
        // The first ref is a fresh UUID with no entry behind it, so the real parts sit at
        // positions 1 to 3.
        gappedLinks.getContent().addRef(MyUUIDGenerator.generate());
        LinkToEntryFieldController.RelationAttributes shifted = new LinkToEntryFieldController.RelationAttributes();
        int at = 0;
        for (Entry e : List.of(bolt, nut, gear)) {
            gappedLinks.getContent().addRef(e.getUUID());
            // Each old count, read from position at, is stored one position later to stay beside
            // its part.
            shifted.put(at + 1, count.getUuid(), counts.getAttributeContent(at++, count, null));
        }
        link.getController().setAttributes(gappedLinks.getContent(), shifted);
        // The missing entry adds nothing and each count still multiplies its own cost, giving the
        // same 12 as before.
        assertEquals(12.0, linked(gapped, "refSum('parts.cost', 'parts?count')", 0).getContent().getRealContent(), 1e-9);
    }

    private static Entry part(String name, double cost) {
        // Index 0 is Name and index 1 is Cost because local() stored them in that order.
        Entry e = Entry.createEmpty(com.ixvara.mementofx.db.models.ModelUtils.getFields(parts.getUuid()), parts.getUuid());
        e.getFields().get(0).getContent().setStringContent(name);
        e.getFields().get(1).getContent().setRealContent(cost);
        e.persist();
        return e;
    }

    /**
     * Each call puts a new calculation template numbered 9 on the kit and reads the result back by
     * that number.
     */
    private static EntryField linked(Entry kit, String expression, int resultType) {
        FieldTemplate c = field("Result", "ft_calc");
        c.setLibUUID(kits.getUuid());
        c.setNumber(9);
        ((ScriptFieldControllerBase) c.getController()).setCalcOptions(c, new CalcOptions().setExpression(expression).setResultType(resultType));
        kit.putField(EntryField.createDefault(c));
        new CalcEvaluator(c).evaluate(kit);
        return kit.getField(9);
    }

    @Test
    void scriptValuesPerFieldType() throws Exception {
        FieldTemplate choice = field("Colours", "ft_multy_str_list");
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Red");
        items.create("Blue");
        ((ChoiceFieldControllerBase) choice.getController()).saveItems(choice, items.originalList(), false, false);
        List<FieldTemplate> types = List.of(field("Text", "ft_string"), field("Count", "ft_int"), field("Price", "ft_real"),
                field("Done", "ft_boolean"), field("Day", "ft_date"), field("Tags", "ft_tags"), choice, field("Empty", "ft_int"),
                field("Parts", "ft_lib_entry"));
        // Numbers follow the list order: Text 1, Count 2, Price 3, Done 4, Day 5, Tags 6, Colours
        // 7, Empty 8, Parts 9.
        for (int n = 0; n < types.size(); n++) {
            types.get(n).setNumber(n + 1);
            types.get(n).setLibUUID(kits.getUuid());
        }
        // Index 8 is the link field, number 9, pointed at Parts so its refs resolve.
        FieldTemplate partsLink = types.get(8);
        ((LinkToEntryFieldController) partsLink.getController()).setSlaveLibraryUUID(partsLink, parts);
        Entry entry = Entry.createEmpty(types, kits.getUuid());
        entry.getField(1).getContent().setStringContent("Dune");
        entry.getField(2).getContent().setIntContent(3);
        entry.getField(3).getContent().setRealContent(2.5);
        // Done stores 1, which the script reads as boolean true.
        entry.getField(4).getContent().setIntContent(1);
        ((DateBaseFieldController<?>) types.get(4).getController()).saveDateValue(entry.getField(5),
                Date.from(LocalDateTime.of(2024, 3, 1, 12, 0).atZone(ZONE).toInstant()));
        // Space-separated tag text reaches the script as the array ["red", "green"].
        entry.getField(6).getContent().setStringContent("red green");
        // The stored "1,2" reaches the script as the two items Red and Blue.
        entry.getField(7).getContent().setStringContent("1,2");
        entry.getField(9).getContent().addRef(part("Axle", 1.0).getUUID());

        // Pairs of script and expected text result; a null expectation means the result must be an
        // error naming the field. The lower-case 'colours' still finds Colours, getMonth() counts
        // from 0 so 1 is added, and a linked entry offers field() but no set.
        String[][] cases = {
                {"typeof field('Text') + ':' + field('Text')", "string:Dune"},
                {"typeof field('Count') + ':' + field('Count')", "number:3"},
                {"typeof field('Price') + ':' + field('Price') * 2", "number:5"},
                {"typeof field('Done') + ':' + field('Done')", "boolean:true"},
                {"field('Day') instanceof Date ? field('Day').getFullYear() + '-' + (field('Day').getMonth() + 1) : 'no'", "2024-3"},
                {"Array.isArray(field('Tags')) + ':' + field('Tags').join('+')", "true:red+green"},
                {"field('colours').length + ':' + field('Colours').join(',')", "2:Red,Blue"},
                {"field('Empty') === null", "true"},
                {"var p = field('Parts')[0]; p.field('Name') + ':' + (typeof p.set)", "Axle:undefined"},
                {"field('Missing')", null},
        };
        for (String[] c : cases) {
            // A new script template numbered 20 per case, text result type 4, put on the same
            // entry before evaluating.
            FieldTemplate js = field("Script", "ft_script");
            js.setNumber(20);
            js.setLibUUID(kits.getUuid());
            ((ScriptFieldControllerBase) js.getController()).setCalcOptions(js, new CalcOptions().setExpression(c[0]).setResultType(4));
            entry.putField(EntryField.createDefault(js));
            new JavaScriptFieldEvaluator(js).evaluate(entry);
            String result = entry.getField(20).getContent().getStringContent();
            if (c[1] != null) {
                assertEquals(c[1], result, c[0]);
            } else {
                // An unknown field name makes the script fail with a message that contains the
                // name.
                assertTrue(result.contains("Missing"), "an unknown field is an error: " + result);
            }
        }
        // A number result type keeps the number; a date counts in seconds.
        FieldTemplate day = field("When", "ft_script");
        day.setNumber(21);
        ((ScriptFieldControllerBase) day.getController()).setCalcOptions(day, new CalcOptions().setExpression("field('Day')").setResultType(2));
        entry.putField(EntryField.createDefault(day));
        new JavaScriptFieldEvaluator(day).evaluate(entry);
        assertEquals((double) LocalDateTime.of(2024, 3, 1, 12, 0).atZone(ZONE).toEpochSecond(), entry.getField(21).getContent().getRealContent());
    }

    @Test
    void aBeforeSaveTriggerCancelsTheSave() throws Exception {
        // Orders library: Name is field 1 and Qty field 2.
        LocalLibrary orders = local("Orders", field("Name", "ft_string"), field("Qty", "ft_int"));
        Trigger limit = new Trigger();
        limit.setName("Limit");
        limit.setEvent(TriggerEvents.CREATE_ENTRY.name());
        limit.setMoment(TriggerMoments.BEFORE_SAVE.name());
        // Over 100 the trigger cancels before it sets anything; otherwise it marks the Name field
        // "checked".
        limit.setScript("if (entry().field('Qty') > 100) cancel(); else entry().set('Name', 'checked');");
        // An after-save trigger that always cancels; the events below fire only before-save and
        // open-form, so their results show it is not run for those moments.
        Trigger later = new Trigger();
        later.setName("Later");
        later.setEvent(TriggerEvents.CREATE_ENTRY.name());
        later.setMoment(TriggerMoments.AFTER_SAVE.name());
        later.setScript("cancel();");
        // Triggers are kept as JSON in the library options; the manager's cache is cleared after
        // persisting so it reads this list.
        orders.getOptions().mTriggers = Trigger.toJson(List.of(limit, later));
        orders.persist();
        TriggersManager.INSTANCE.clearCache(orders.getUuid());

        Entry big = Entry.createEmpty(com.ixvara.mementofx.db.models.ModelUtils.getFields(orders.getUuid()), orders.getUuid());
        big.getField(2).getContent().setIntContent(500);
        // event returns false when a script cancels.
        assertFalse(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(orders).setEntry(big, false)), "cancelled");
        // Name stays null, so the set after the cancel branch never ran.
        assertNull(big.getField(1).getContent().getStringContent());

        Entry small = Entry.createEmpty(com.ixvara.mementofx.db.models.ModelUtils.getFields(orders.getUuid()), orders.getUuid());
        small.getField(2).getContent().setIntContent(5);
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(orders).setEntry(small, false)));
        assertEquals("checked", small.getField(1).getContent().getStringContent());
        // The event ran and changed the entry but did not store it in the database.
        assertFalse(Database.DB.entries(orders.getUuid()).containsKey(small.getUUID()), "an entry in an editor is stored by the editor");
        // No trigger is set for opening the form, so the event just returns true.
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.OPEN_FORM,
                new TriggerScriptScope(orders).setEntry(small, false)), "no trigger at that moment");
        assertTrue(TriggersManager.INSTANCE.isNotHaveTriggerFor(orders, TriggerEvents.DELETE_ENTRY, TriggerMoments.BEFORE_DELETE));
    }

    @Test
    void autofillRulesMapSourceValuesToFields() throws Exception {
        // Each source code maps to a field number, and several codes may share one: director and
        // tagline both go to 2.
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = "themoviedb_movie";
        rules.addAutoFillField("director", 2);
        rules.addAutoFillField("release_date", 3);
        rules.addAutoFillField("poster_path", 4);
        rules.addAutoFillField("tagline", 2);
        rules.addAutoFillField("title", 1);
        // The map keeps insertion order, which the string comparison relies on.
        assertEquals("{director=2, release_date=3, poster_path=4, tagline=2, title=1}", rules.getAutofillMap().toString());
        // Removing number 2 drops every code mapped to it and returns true; the JSON round trip
        // keeps the rest.
        assertTrue(rules.removeFieldNumber(2));
        assertEquals("{release_date=3, poster_path=4, title=1}", AutofillRules.fromJson(rules.getJson()).getAutofillMap().toString());
        // Empty JSON yields no rules at all rather than empty rules.
        assertNull(AutofillRules.fromJson(""));
        rules.lang = "xx";
        // With "xx" not among the offered languages, the first offered one is chosen.
        assertEquals("de", rules.getLang(new String[]{"de", "fr"}), "an unknown language falls back");
        // director is mapped again so the later autofill fills the Director field.
        rules.addAutoFillField("director", 2);

        // The source is chosen from the rules' source code, here TheMovieDB movies.
        TheMovieDBMovieSource source = (TheMovieDBMovieSource) DesktopAutoFillSourceBase.getSource(rules);
        List<AutoFillSourceField> fields = source.listDesktopSourceFields(rules);
        AutoFillSourceField poster = source.findFieldByFullCode(fields, "poster_path");
        AutoFillSourceField released = source.findFieldByFullCode(fields, "release_date");
        // The poster value may go only into an image field, not a text field; the release date may
        // go into a date field.
        assertTrue(poster.isAllowed(FieldControllerBase.getController("ft_img")));
        assertFalse(poster.isAllowed(FieldControllerBase.getController("ft_string")));
        assertTrue(released.isAllowed(FieldControllerBase.getController("ft_date")));

        // Films fields: Title 1, Director 2, Released 3, Poster 4, matching the numbers in the
        // rules.
        LocalLibrary films = local("Films", field("Title", "ft_string"), field("Director", "ft_string"), field("Released", "ft_date"), field("Poster", "ft_img"));
        // Gson builds an empty product from "{}"; the values are then added by source code.
        SourceProduct product = new Gson().fromJson("{}", com.ixvara.mementofx.autofill.script.JavaScriptSourceProduct.class);
        product.addValue("title", "Metropolis");
        product.addValue("director", "Fritz Lang");
        product.addValue("release_date", "1927-01-10");
        product.addValue("poster_path", "/p.png");
        // Poster links are built from this base, and the finally block clears it so no other test
        // sees it.
        System.setProperty("themoviedb_image_url", "http://images.test/t/p/");
        try {
            // Base plus the "w500" size plus the poster path gives the full link.
            assertEquals("http://images.test/t/p/w500/p.png", poster.getValue(product));
            assertInstanceOf(Date.class, released.getValue(product));
            // Nodes are built and read inside fx; the lambda returns null only because fx expects
            // a result.
            fx(() -> {
                Entry entry = Entry.createEmpty(com.ixvara.mementofx.db.models.ModelUtils.getFields(films.getUuid()), films.getUuid());
                AnchorPane root = new AnchorPane();
                EntryLayoutBuilder builder = new EntryLayoutBuilder(films, new EntryLayoutBuilder.EditEntryFieldBuilder(), () -> { }, "edit_entry_layout_type");
                root.getChildren().setAll(builder.build(entry));
                ((TextInputControl) builder.getFieldNode(entry.getField(1))).setText("metro");
                // Copies product values into the mapped field nodes: director to 2, release_date
                // to 3, poster_path to 4; the source field itself is left alone.
                builder.autoFill(new AutoFillEvent(entry.getField(1), product, rules, source.createExecutionContext(rules, films)), entry);
                assertEquals("metro", ((TextInputControl) builder.getFieldNode(entry.getField(1))).getText(), "the searched field is left as it is");
                assertEquals("Fritz Lang", ((TextInputControl) builder.getFieldNode(entry.getField(2))).getText());
                // The date field's node holds a DatePicker, found among its children, showing the
                // parsed release date.
                assertEquals(LocalDate.of(1927, 1, 10), ((javafx.scene.control.DatePicker) com.ixvara.mementofx.ScriptingFixture.all(
                        builder.getFieldNode(entry.getField(3)), javafx.scene.control.DatePicker.class).get(0)).getValue());
                // Saving each card edit copies node values into the entry's contents, so the
                // poster link lands in field 4's text.
                entry.getFields().forEach(f -> f.getController().saveCardEdit(builder.getFieldNode(f), f));
                assertEquals("http://images.test/t/p/w500/p.png", entry.getField(4).getContent().getStringContent());
                return null;
            });
        } finally {
            System.clearProperty("themoviedb_image_url");
        }
    }
}
