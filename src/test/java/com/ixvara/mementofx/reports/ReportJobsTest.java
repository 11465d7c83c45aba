/*
 * Sets up three linked libraries once. The first is a book shelf. The second is a stock list whose
 * fields cover text, number, money, image, colour, barcode, choice and an entry link. The third
 * holds orders that link to stock. Table, card and design-based templates are then rendered for
 * the stock entries through the same generation service the Print button uses, and the printed
 * pages are inspected. The helpers flatten every page's elements, frames included, so a printed
 * string or image is found wherever it sits. Two more tests check that templates survive JSON and
 * per-library storage, and that the Reports dialog adds, copies, reorders and saves, except in the
 * lite edition.
 */
package com.ixvara.mementofx.reports;

import static com.ixvara.mementofx.TestApp.fx;
import static com.ixvara.mementofx.csv.TestLibraries.choices;
import static com.ixvara.mementofx.csv.TestLibraries.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ReportsController;
import com.ixvara.mementofx.csv.TestLibraries;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.ReportsDialog;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import javax.imageio.ImageIO;

import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.SubtotalPosition;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Report templates built to a JasperPrint as the Print button's preview builds them, their JSON and the Reports dialog. */
class ReportJobsTest {

    static LocalLibrary books;
    static LocalLibrary stock;
    static LocalLibrary orders;
    /**
     * The stock entries read back after all three were created; the table and design tests print
     * all of them, the card test picks Hammer out of them.
     */
    static List<Entry> entries;

    @TempDir
    static File dir;

    @BeforeAll
    static void libraries() throws Exception {
        TestLibraries.signedInPaid("reports");
        books = TestLibraries.create("Shelf", lib -> {
            FieldTemplate title = field(lib, "Title", "ft_string");
            title.setUsage(FieldUsage.USAGE_IN_TITLE);
            return List.of(title);
        });
        TestLibraries.entry(books, "Title", "Dune");
        stock = TestLibraries.create("Stock", lib -> {
            FieldTemplate name = field(lib, "Name", "ft_string");
            name.setUsage(FieldUsage.USAGE_IN_TITLE);
            // The link's target library is set on the field's controller before the field list is
            // returned; the card's "Book" and "Dune" texts depend on this link.
            FieldTemplate book = field(lib, "Book", "ft_lib_entry");
            ((LinkToEntryFieldController) book.getController()).setSlaveLibraryUUID(book, books);
            // The tests use numbers 1 to 8 for these eight fields: the table prints 1 to 7, the
            // card 1 to 8, and the entry pages below split them into 1–4 and 5–8.
            return Arrays.asList(name, field(lib, "Count", "ft_int"), field(lib, "Price", "ft_money"), field(lib, "Photo", "ft_img"),
                    field(lib, "Paint", "ft_color"), field(lib, "Code", "ft_barcode"), choices(field(lib, "Kind", "ft_str_list"), "Tools", "Toys"), book);
        });
        // two entry pages: the card prints them as sections
        EntryPages pages = new EntryPages();
        // The first page is the default one built from numbers 1 to 4; the card test expects its
        // title "Main" among the printed texts.
        pages.addPage(EntryPages.createDefaultPage(Arrays.asList(1, 2, 3, 4)));
        EntryPages.EntryPage more = new EntryPages.EntryPage();
        more._title = "More";
        more._fieldIndexes.addAll(Arrays.asList(5, 6, 7, 8));
        pages.addPage(more);
        // The pages are kept as a JSON string in the library options, and persist() must follow so
        // the generator finds them on the library.
        stock.getOptions().mEntryPages = pages.toJsonString();
        stock.persist();
        // Created after stock because its Items field links to stock; the entry below links Order
        // 7 to Hammer, which the card prints under "Orders / Items".
        orders = TestLibraries.create("Orders", lib -> {
            FieldTemplate order = field(lib, "Order", "ft_string");
            order.setUsage(FieldUsage.USAGE_IN_TITLE);
            FieldTemplate items = field(lib, "Items", "ft_lib_entry");
            ((LinkToEntryFieldController) items.getController()).setSlaveLibraryUUID(items, stock);
            return List.of(order, items);
        });

        File photo = new File(dir, "photo.png");
        // A 20 by 10 RGB image with one coloured pixel, written as a real PNG so the Photo field
        // points at a readable image file.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xCC3333);
        ImageIO.write(image, "png", photo);
        // Hammer fills every field, including photo, colour, code and the link to Dune; Kite has
        // no photo, colour or code, and Saw has only a code among the image-printing fields.
        TestLibraries.entry(stock, "Name", "Hammer", "Count", "3", "Price", "12.5", "Photo", photo.getPath(), "Paint", "#3366cc",
                "Code", "4006381333931", "Kind", "Tools", "Book", "Dune");
        TestLibraries.entry(stock, "Name", "Kite", "Count", "5", "Price", "7.5", "Kind", "Toys");
        TestLibraries.entry(stock, "Name", "Saw", "Count", "1", "Price", "20", "Kind", "Tools", "Code", "12345");
        TestLibraries.entry(orders, "Order", "Order 7", "Items", "Hammer,Kite");
        // Read after all three stock entries exist, so it holds Hammer, Kite and Saw.
        entries = TestLibraries.entries(stock);
    }

    /**
     * Turns a stock field title into its number, the key that groups and aggregation items take.
     */
    private static int number(String title) {
        return field(stock, title).getNumber();
    }

    /** Builds the report as the Print button does (ReportGenerator's service), without the preview window. */
    private static JasperPrint print(ReportTemplateBase template, List<Entry> entries) throws Exception {
        // The service is always given the stock library, whatever entries are passed; the result
        // of running it is the JasperPrint the preview would show.
        return TestLibraries.run(new ReportGenerator.ReportGenerationService(stock, template, entries));
    }

    /**
     * Pages are walked in order, so the list keeps page order; the grouping assertion relies on
     * this ordering of the texts.
     */
    private static List<JRPrintElement> elements(JasperPrint print) {
        List<JRPrintElement> all = new ArrayList<>();
        print.getPages().forEach(p -> collect(p.getElements(), all));
        return all;
    }

    /**
     * Depth first: a frame is added before its children, which are visited recursively, so
     * elements inside nested frames are found at any depth.
     */
    private static void collect(List<JRPrintElement> elements, List<JRPrintElement> into) {
        for (JRPrintElement e : elements) {
            into.add(e);
            if (e instanceof JRPrintFrame) {
                collect(((JRPrintFrame) e).getElements(), into);
            }
        }
    }

    /**
     * Only text elements count; images and other kinds are dropped here and counted separately
     * where needed.
     */
    private static List<String> texts(JasperPrint print) {
        return elements(print).stream().filter(e -> e instanceof JRPrintText).map(e -> ((JRPrintText) e).getFullText()).collect(Collectors.toList());
    }

    /**
     * Columns are the fields numbered 1 to 7, leaving out 8. The second argument is true, and the
     * storage test expects this template among the favourites.
     */
    static TableReportTemplate table() {
        TableReportTemplate t = new TableReportTemplate("Stock list", true, IntStream.rangeClosed(1, 7).boxed().collect(Collectors.toList()));
        // Grouping by Kind puts Hammer and Saw (Tools) together ahead of Kite (Toys).
        t.getGroupsFields().add(number("Kind"));
        // Each call asks for the column property of the style type its field prints with. The
        // colour and barcode ones are only requested, with no setting changed.
        t.getColumnProperty(TextColumnProperties.class, field(stock, "Price"), true).setHorizontalAlignment(HorizontalTextAlignment.RIGHT);
        t.getColumnProperty(ImageColumnProperties.class, field(stock, "Photo"), true).setImageWidth(30);
        t.getColumnProperty(ColorColumnProperties.class, field(stock, "Paint"), true);
        t.getColumnProperty(BarcodeColumnProperties.class, field(stock, "Code"), true);
        // SUM of Count in the summary: 3 + 5 + 1 gives the 9 asserted below.
        t.getAggregationItems().add(new TableReportTemplate.AggregationItem(number("Count"), "Count", Calculation.SUM, SubtotalPosition.SUMMARY));
        // AVERAGE of Price in the page footer: (12.5 + 7.5 + 20) / 3 = 13.333…, asserted as
        // "13.33" in the column's number format.
        t.getAggregationItems().add(new TableReportTemplate.AggregationItem(number("Price"), "Price", Calculation.AVERAGE, SubtotalPosition.PAGE_FOOTER));
        return t;
    }

    @Test
    void tableReportPrintsColumnsGroupsStylesAndTotals() throws Exception {
        JasperPrint print = print(table(), entries);
        List<String> texts = texts(print);
        assertTrue(texts.containsAll(List.of("Stock list", "Name", "Count", "Price", "Hammer", "Kite", "Saw", "Tools", "Toys")), texts.toString());
        assertTrue(texts.contains("9"), "the sum of Count: " + texts);
        assertTrue(texts.contains("13.33"), "the average price, as the column prints its numbers: " + texts);
        // indexOf finds the first "Toys", whether group header or Kite's cell. Saw was entered
        // after Kite, so Saw coming first shows the rows were reordered by group.
        assertTrue(texts.indexOf("Saw") < texts.indexOf("Toys"), "grouped by kind: " + texts);
        long images = elements(print).stream().filter(e -> e instanceof JRPrintImage).count();
        // Hammer's photo and colour and the codes of Hammer and Saw are the expected images; the
        // bound only asks for at least three.
        assertTrue(images >= 3, "photo, colour and barcodes are images: " + images);
        byte[] pdf = JasperExportManager.exportReportToPdf(print);
        // The first four bytes of a PDF file are the ASCII header "%PDF", so this checks the
        // export wrote a PDF without parsing it.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII), "the preview's Save as PDF writes a PDF");
    }

    @Test
    void cardReportPrintsPagesAndLinkedEntries() throws Exception {
        CardReportTemplate card = new CardReportTemplate("Cards", false, IntStream.rangeClosed(1, 8).boxed().collect(Collectors.toList()));
        // Maps the Book field's uuid to the template id "names"; the linked book's title Dune is
        // then expected in the card.
        card.getLinkedReportTemplates().put(field(stock, "Book").getUuid(), "names");
        Entry hammer = entries.stream().filter(e -> e.getTitle().equals("Hammer")).findFirst().orElseThrow();
        List<String> texts = texts(print(card, List.of(hammer)));
        assertTrue(texts.containsAll(List.of("Cards", "Main", "More", "Name", "Hammer", "Book", "Dune", "Orders / Items", "Order 7")), texts.toString());
        // Only Hammer is passed, so no other stock title may print; Order 7 still appears because
        // it comes from the orders library linking to Hammer.
        assertFalse(texts.contains("Kite"), "only the chosen entry: " + texts);
    }

    @Test
    void jasperTemplateFillsTheDesignWithTheEntries() throws Exception {
        File design = new File(dir, "names.jrxml");
        // A minimal design with fields named after the stock titles Name and Count, typed Object,
        // and one detail band printing Name + " x " + Count. "Hammer x 3" then shows each entry
        // fills one detail row with its values under those names.
        Files.write(design.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"names\" pageWidth=\"595\" pageHeight=\"842\""
                + " columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">\n"
                + "<field name=\"Name\" class=\"java.lang.Object\"/><field name=\"Count\" class=\"java.lang.Object\"/>\n"
                + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
                + "<textFieldExpression><![CDATA[$F{Name} + \" x \" + $F{Count}]]></textFieldExpression></textField></band></detail>\n"
                + "</jasperReport>\n").getBytes(StandardCharsets.UTF_8));
        // The template keeps only the design's path, so the file must exist when the report is
        // built.
        List<String> texts = texts(print(new JasperReportTemplate("From a design", false, design.getPath()), entries));
        assertTrue(texts.containsAll(List.of("Hammer x 3", "Kite x 5", "Saw x 1")), texts.toString());
    }

    @Test
    void templatesKeepTheirSettingsThroughJsonAndTheLibrarysStorage() throws Exception {
        TableReportTemplate table = table();
        CardReportTemplate card = new CardReportTemplate("Cards", false, List.of(1, 2));
        // The link maps to the table's id, so the round trip also covers a card's map of linked
        // template ids.
        card.getLinkedReportTemplates().put("link", table.getId());
        JasperReportTemplate jasper = new JasperReportTemplate("Design", true, "/tmp/some.jrxml");
        for (ReportTemplateBase t : List.of(table, card, jasper)) {
            String json = t.toJson().toString();
            // All three go through the base class's fromJson, so it must rebuild the right
            // subclass from the JSON alone and serialise to the same string again.
            assertEquals(json, ReportTemplateBase.fromJson(new JSONObject(json)).toJson().toString(), t.getClass().getSimpleName());
        }
        // Keyed by the orders library's uuid; the last assertion shows the books library's storage
        // does not see these templates.
        ReportTemplatesStorage storage = new ReportTemplatesStorage(orders.getUuid());
        storage.save(List.of(card, table, jasper));
        assertTrue(storage.isEquals(List.of(card, table, jasper)));
        // load returns the saved order (card, table, design), not a sorted one.
        assertEquals(List.of("Cards", "Stock list", "Design"), storage.load().stream().map(ReportTemplateBase::getTitle).collect(Collectors.toList()));
        // Only the table and the design were built with true as second argument; the card, built
        // with false, is left out.
        assertEquals(List.of("Stock list", "Design"), ReportTemplatesStorage.listFavoriteReports(orders.getUuid()).stream()
                .map(ReportTemplateBase::getTitle).collect(Collectors.toList()), "favourites, for the Print menu");
        assertEquals(table.toJson().toString(), storage.loadById(table.getId()).toJson().toString());
        assertNull(new ReportTemplatesStorage(books.getUuid()).loadById(table.getId()), "kept per library");
    }

    @Test
    void reportsDialogAddsCopiesMovesAndSavesUnlessLite() throws Exception {
        // Built and driven on the FX thread through fx(), since the dialog's controls are used
        // there.
        ReportsDialog dialog = fx(() -> new ReportsDialog(books, List.of()));
        ReportsController c = dialog.getController();
        fx(() -> {
            // The steps are: add a table, add cards, select the first, copy it, then press up. The
            // asserted order Report 1, Report 1 (copy), Report 2 is the result of all of them
            // together.
            c.onAddSimpleReportTableButton(null);
            c.onAddSimpleReportCardsButton(null);
            c.reportsList.getSelectionModel().select(0);
            c.onCopyReportButton(null);
            c.upReportButton.fire();
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        assertEquals(List.of("Report 1", "Report 1 (copy)", "Report 2"),
                new ReportTemplatesStorage(books.getUuid()).load().stream().map(ReportTemplateBase::getTitle).collect(Collectors.toList()));

        // The app-wide lite flag is saved first and restored in finally, so a failing assertion
        // cannot leave later tests in lite mode.
        boolean lite = MementoApp.app.isLite();
        try {
            MementoApp.app.setLite(true);
            ReportsDialog liteDialog = fx(() -> new ReportsDialog(books, List.of()));
            fx(() -> {
                // In lite mode the dialog disables OK, so templates can't be saved, and shows the
                // free-limit label.
                assertTrue(liteDialog.getDialogPane().lookupButton(ButtonType.OK).isDisabled(), "the lite edition can't save templates");
                assertTrue(liteDialog.getController().freeLimitLabel.isVisible());
                return null;
            });
        } finally {
            MementoApp.app.setLite(lite);
        }
    }
}
