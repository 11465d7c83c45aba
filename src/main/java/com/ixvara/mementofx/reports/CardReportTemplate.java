/*
 * Builds a report that prints each entry of a library as a card, using DynamicReports on top of
 * JasperReports. Every detail row carries only the Entry object, under the single data source
 * field ENTRY_FIELD, and every printed part reads its value from that field through the small
 * expression classes at the end of the class. createReportBuilder adds the title and the card.
 * createCard splits the report fields over the library's entry pages. createPage adds one row per
 * field and then a linked entries block for each readable library that links here. Link fields in
 * both directions print as TableReportTemplate subreports chosen through linkedReportTemplates,
 * and toJson and parseJson save and restore every setting under fixed keys.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.SimpleReportCardConfigController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.component.HorizontalListBuilder;
import net.sf.dynamicreports.report.builder.component.VerticalListBuilder;
import net.sf.dynamicreports.report.builder.expression.AbstractComplexExpression;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.ImageScale;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;
import net.sf.jasperreports.engine.JRDataSource;

import org.json.JSONObject;

/**
 * A report printing each entry as a card: its fields as label and value, grouped by the library's
 * entry pages, with the entries it links to and the entries linking to it as small tables.
 *
 * How linked entries are printed is kept per link field UUID in linkedReportTemplates: "default"
 * (a table of the linked library's default fields), "names" (only their names, for links to
 * other entries), "none" (not at all, for links from other entries) or the id of a table report
 * template of the linked library.
 */
public class CardReportTemplate extends SimpleReportTemplateBase {

    /**
     * The card's data source has this single field, holding the Entry of each card.
     */
    private static final String ENTRY_FIELD = "entry";
    /**
     * The three values linkedReportTemplates can hold besides a template id. Any other value is
     * tried as a template id in getLinkedTableTemplate, and a link field with no key in the map is
     * treated as LINKS_DEFAULT through getOrDefault.
     */
    private static final String LINKS_DEFAULT = "default";
    private static final String LINKS_NAMES = "names";
    private static final String LINKS_NONE = "none";
    /**
     * Fixed width of the label cell when titles sit on the LEFT, so that the values of all rows
     * start at the same horizontal position.
     */
    private static final int LABEL_WIDTH = 120;
    /**
     * Image fields get a square box of this size, and RETAIN_SHAPE fits the image inside it
     * without distorting it.
     */
    private static final int IMAGE_SIZE = 120;

    /**
     * Read by createFieldRow: the label sits beside the value (LEFT), on its own line above the
     * value (ABOVE), or is not printed (NONE).
     */
    public enum FieldTitlePosition {
        LEFT, ABOVE, NONE
    }

    /**
     * Read by createCard: the entry pages of one card are stacked (VERTICAL) or placed side by
     * side with a gap of 10 (HORIZONTAL).
     */
    public enum PagePosition {
        VERTICAL, HORIZONTAL
    }

    private Font fieldLabelFont = Font.font(DEFAULT_FONT_FAMILY, FontWeight.BOLD, 10);
    private Color fieldLabelColor = Color.GRAY;
    private FieldTitlePosition fieldTitlePosition = FieldTitlePosition.LEFT;
    private Font fieldValueFont = Font.font(DEFAULT_FONT_FAMILY, 10);
    private Color fieldValueColor = Color.BLACK;
    /**
     * When false, which is the default, a row is hidden for any entry whose field is missing or
     * empty, as decided by NotEmptyFieldExpression.
     */
    private boolean displayEmptyFields;
    private Font pageLabelFont = Font.font(DEFAULT_FONT_FAMILY, FontWeight.BOLD, 12);
    private Color pageLabelColor = Color.BLACK;
    private HorizontalTextAlignment pageTitleAlignment = HorizontalTextAlignment.LEFT;
    private boolean pageTitleUnderline = true;
    private PagePosition pagePosition = PagePosition.VERTICAL;

    /**
     * Keyed by link field UUID: this library's own link fields for outgoing links, and the link
     * fields of other libraries for incoming links. The map is final and is filled in place, both
     * by parseJson and by callers of getLinkedReportTemplates.
     */
    private final Map<String, String> linkedReportTemplates = new HashMap<>();

    /**
     * Used by fromJson through reflection.
     */
    public CardReportTemplate() {
    }

    public CardReportTemplate(String title, boolean favorites, List<Integer> fields) {
        super(title, favorites, fields);
    }

    /**
     * Returns the map itself, so entries put into it are what toJson writes out.
     */
    public Map<String, String> getLinkedReportTemplates() {
        return linkedReportTemplates;
    }

    public Font getFieldLabelFont() {
        return fieldLabelFont;
    }

    public void setFieldLabelFont(Font fieldLabelFont) {
        this.fieldLabelFont = fieldLabelFont;
    }

    public Color getFieldLabelColor() {
        return fieldLabelColor;
    }

    public void setFieldLabelColor(Color fieldLabelColor) {
        this.fieldLabelColor = fieldLabelColor;
    }

    public FieldTitlePosition getFieldTitlePosition() {
        return fieldTitlePosition;
    }

    public void setFieldTitlePosition(FieldTitlePosition fieldTitlePosition) {
        this.fieldTitlePosition = fieldTitlePosition;
    }

    public Font getFieldValueFont() {
        return fieldValueFont;
    }

    public void setFieldValueFont(Font fieldValueFont) {
        this.fieldValueFont = fieldValueFont;
    }

    public Color getFieldValueColor() {
        return fieldValueColor;
    }

    public void setFieldValueColor(Color fieldValueColor) {
        this.fieldValueColor = fieldValueColor;
    }

    public boolean isDisplayEmptyFields() {
        return displayEmptyFields;
    }

    public void setDisplayEmptyFields(boolean displayEmptyFields) {
        this.displayEmptyFields = displayEmptyFields;
    }

    public Font getPageLabelFont() {
        return pageLabelFont;
    }

    public void setPageLabelFont(Font pageLabelFont) {
        this.pageLabelFont = pageLabelFont;
    }

    public Color getPageLabelColor() {
        return pageLabelColor;
    }

    public void setPageLabelColor(Color pageLabelColor) {
        this.pageLabelColor = pageLabelColor;
    }

    public HorizontalTextAlignment getPageTitleAlignment() {
        return pageTitleAlignment;
    }

    public void setPageTitleAlignment(HorizontalTextAlignment pageTitleAlignment) {
        this.pageTitleAlignment = pageTitleAlignment;
    }

    public boolean isPageTitleUnderline() {
        return pageTitleUnderline;
    }

    public void setPageTitleUnderline(boolean pageTitleUnderline) {
        this.pageTitleUnderline = pageTitleUnderline;
    }

    public PagePosition getPagePosition() {
        return pagePosition;
    }

    public void setPagePosition(PagePosition pagePosition) {
        this.pagePosition = pagePosition;
    }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        // The link fields of other libraries that point at this one.
        List<FieldTemplate> masterLinkTemplates = ModelUtils.allMasterLibraries(library.getUuid())
                .flatMap(l -> ModelUtils.findMasterLinkField(l.getUuid(), library.getUuid()).stream())
                .collect(Collectors.toList());
        // The settings pane is loaded from its FXML view, and its controller receives this
        // template and the incoming link fields found above; the loaded layout is then wrapped in
        // a new AnchorPane.
        FXMLLoaderHelper<SimpleReportCardConfigController> helper = new FXMLLoaderHelper<>("/views/simple_report_card.fxml");
        helper.getController().init(library, this, masterLinkTemplates);
        return new AnchorPane(helper.getLayout());
    }

    /**
     * One row per card holding its entry; the card's parts read their values from it.
     */
    @Override
    public JRDataSource createDataSource(List<FieldTemplate> fields, List<Entry> entries) {
        // The fields argument is not used here: each row holds only the Entry, and the field
        // values are read from it at print time by the expressions.
        DRDataSource dataSource = new DRDataSource(ENTRY_FIELD);
        entries.forEach(e -> dataSource.add(e));
        return dataSource;
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        // The base builder comes first, and the title is added on top of it, styled by
        // createTitleStyle.
        JasperReportBuilder report = super.createReportBuilder(library, entries);
        report.title(DynamicReports.cmp.text(getTitle()).setStyle(createTitleStyle()));

        FieldBuilder<Entry> entryField = DynamicReports.field(ENTRY_FIELD, Entry.class);
        // The entry field must be declared on the report, or the expressions that ask for it would
        // have no "entry" value to read.
        report.addField(entryField);
        // Each card is followed by a gap of 6, a horizontal line and another gap of 6, so
        // consecutive cards are visibly separated.
        report.detail(createCard(library, entryField),
                DynamicReports.cmp.verticalGap(6),
                DynamicReports.cmp.line(),
                DynamicReports.cmp.verticalGap(6));
        return report;
    }

    private ComponentBuilder<?, ?> createCard(LocalLibrary library, FieldBuilder<Entry> entryField) {
        // The page layout is taken from the library options, the same data the entry view uses.
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        List<FieldTemplate> fields = getReportFieldStream(library).collect(Collectors.toList());
        // Libraries that link here are kept only when they can be read, so an unreadable library
        // never shows up as a linked entries block.
        List<LocalLibrary> masterLibraries = ModelUtils.listMasterLibraries(library.getUuid(), pages).stream()
                .filter(l -> new LibraryAccessManager(l).canRead().get())
                .collect(Collectors.toList());

        List<ComponentBuilder<?, ?>> pageComponents = new ArrayList<>();
        // A single-page layout, or one with no pages defined, gives one page holding every report
        // field; its null title tells createPage to print no page heading.
        if (pages.isSinglePage() || pages.getPages().isEmpty()) {
            pageComponents.add(createPage(library, null, fields, masterLibraries, entryField));
        } else {
            // As in the entry view: each page shows its own fields and the linking libraries
            // placed on it; empty pages are left out.
            for (EntryPages.EntryPage page : pages.getPages()) {
                // _fieldIndexes holds field numbers. In the multi-page case a report field that no
                // page lists is therefore never printed.
                List<FieldTemplate> pageFields = fields.stream()
                        .filter(t -> page._fieldIndexes.contains(t.getNumber()))
                        .collect(Collectors.toList());
                // A linking library lands on the page that getPageForMasterLibrary returns for it,
                // and the match is by object identity with the page being built.
                List<LocalLibrary> pageMasterLibraries = masterLibraries.stream()
                        .filter(l -> pages.getPageForMasterLibrary(l.getUuid()) == page)
                        .collect(Collectors.toList());
                if (!pageFields.isEmpty() || !pageMasterLibraries.isEmpty()) {
                    pageComponents.add(createPage(library, page.getTitle(), pageFields, pageMasterLibraries, entryField));
                }
            }
        }

        // For example, three non-empty pages become three components: HORIZONTAL puts them in one
        // row with a gap of 10 between them, and VERTICAL stacks them.
        ComponentBuilder<?, ?>[] components = pageComponents.toArray(new ComponentBuilder<?, ?>[0]);
        return pagePosition == PagePosition.HORIZONTAL
                ? DynamicReports.cmp.horizontalList(components).setGap(10)
                : DynamicReports.cmp.verticalList(components);
    }

    /**
     * Builds one page of the card in this order: an optional title, one row per field, and then
     * one block per incoming link field.
     */
    private ComponentBuilder<?, ?> createPage(LocalLibrary library, String pageTitle, List<FieldTemplate> fields,
                                              List<LocalLibrary> masterLibraries, FieldBuilder<Entry> entryField) {
        VerticalListBuilder page = DynamicReports.cmp.verticalList();
        if (pageTitle != null) {
            // The page title style combines the page label font and colour with the chosen
            // alignment and underline, plus a padding of 4 above and below.
            page.add(DynamicReports.cmp.text(pageTitle).setStyle(ReportStyleHelper.textStyle(pageLabelFont, pageLabelColor)
                    .setHorizontalTextAlignment(pageTitleAlignment)
                    .setUnderline(pageTitleUnderline)
                    .setTopPadding(4)
                    .setBottomPadding(4)));
        }

        for (FieldTemplate t : fields) {
            // The value component is built first, and createFieldRow then wraps it with the label
            // according to fieldTitlePosition.
            ComponentBuilder<?, ?> row = createFieldRow(t.getTitle(), createValueComponent(library, t, entryField));
            if (!displayEmptyFields) {
                // A row left out gives its line back, so empty fields leave no gap on the card.
                row.setPrintWhenExpression(new NotEmptyFieldExpression(entryField, t)).setRemoveLineWhenBlank(true);
            }
            page.add(row);
        }

        for (LocalLibrary masterLibrary : masterLibraries) {
            // One linking library may have several link fields pointing at this library, and each
            // of them gets its own block with its own setting.
            for (FieldTemplate masterField : ModelUtils.findMasterLinkField(masterLibrary.getUuid(), library.getUuid())) {
                // The setting is keyed by the other library's field UUID. An unset key falls back
                // to LINKS_DEFAULT, and LINKS_NONE drops the block entirely.
                String templateId = linkedReportTemplates.getOrDefault(masterField.getUuid(), LINKS_DEFAULT);
                if (LINKS_NONE.equals(templateId)) {
                    continue;
                }
                // The table template is resolved once, when the report is built, and is then
                // shared by every card.
                TableReportTemplate table = getLinkedTableTemplate(masterLibrary, templateId);
                LinksFromEntries linksFrom = new LinksFromEntries(masterLibrary, masterField);
                // The block has a heading made of the linking library title and the link field
                // title, followed by a subreport whose rows are computed for each card.
                VerticalListBuilder links = DynamicReports.cmp.verticalList(
                        DynamicReports.cmp.text(masterLibrary.getTitle() + " / " + masterField.getTitle()).setStyle(createLabelStyle().setTopPadding(4)),
                        DynamicReports.cmp.subreport(table.createSubreportBuilder(masterLibrary))
                                .setDataSource(new LinkedEntriesDataSourceExpression(entryField, table, masterLibrary, linksFrom)));
                // A card whose entry has no linking entries loses the whole block, heading
                // included, and the blank line is removed with it.
                links.setPrintWhenExpression(new HasLinkedEntriesExpression(entryField, linksFrom)).setRemoveLineWhenBlank(true);
                page.add(links);
            }
        }
        return page;
    }

    /**
     * Example: with ABOVE, a field titled Price gives a vertical list holding the "Price" label
     * and then the value. With NONE, the list holds only the value.
     */
    private ComponentBuilder<?, ?> createFieldRow(String title, ComponentBuilder<?, ?> value) {
        switch (fieldTitlePosition) {
            case ABOVE:
                return DynamicReports.cmp.verticalList(DynamicReports.cmp.text(title).setStyle(createLabelStyle()), value);
            case NONE:
                return DynamicReports.cmp.verticalList(value);
            // LEFT, the default case: a fixed-width label cell followed by the value in one
            // horizontal row.
            default:
                HorizontalListBuilder row = DynamicReports.cmp.horizontalList(
                        DynamicReports.cmp.text(title).setStyle(createLabelStyle()).setFixedWidth(LABEL_WIDTH), value);
                return row;
        }
    }

    /**
     * Built from the current field label settings each time it is called, so the values that are
     * set when the report is built are the ones used.
     */
    private StyleBuilder createLabelStyle() {
        return ReportStyleHelper.textStyle(fieldLabelFont, fieldLabelColor);
    }

    /**
     * Chooses how one field's value prints: as an image for image fields, as a subreport table for
     * link fields that qualify, and as text otherwise.
     */
    private ComponentBuilder<?, ?> createValueComponent(LocalLibrary library, FieldTemplate t, FieldBuilder<Entry> entryField) {
        IFieldReportFormatter formatter = t.getController().getReportFormatter(t);

        // Only the first image of the field is printed; see FirstImageExpression.
        if (t.getController() instanceof ImageFieldController) {
            return DynamicReports.cmp.image(new FirstImageExpression(entryField, t, formatter))
                    .setFixedDimension(IMAGE_SIZE, IMAGE_SIZE)
                    .setImageScale(ImageScale.RETAIN_SHAPE);
        }

        // A link field becomes a table only when its setting is not LINKS_NAMES, the target
        // library exists and that library can be read. In any other case the code falls through
        // and the field prints as text.
        if (t.getController() instanceof LinkToEntryFieldController) {
            String templateId = linkedReportTemplates.getOrDefault(t.getUuid(), LINKS_DEFAULT);
            // The lookup gives null when no library has the target UUID, and the null check that
            // follows sends that case to the text path.
            LocalLibrary slaveLibrary = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(t));
            if (!LINKS_NAMES.equals(templateId) && slaveLibrary != null && new LibraryAccessManager(slaveLibrary).canRead().get()) {
                TableReportTemplate table = getLinkedTableTemplate(slaveLibrary, templateId);
                return DynamicReports.cmp.subreport(table.createSubreportBuilder(slaveLibrary))
                        .setDataSource(new LinkedEntriesDataSourceExpression(entryField, table, slaveLibrary, new LinksToEntries(t, slaveLibrary)));
            }
        }

        // The formatter may adjust the value style before it is applied to the text field.
        StyleBuilder valueStyle = ReportStyleHelper.textStyle(fieldValueFont, fieldValueColor);
        formatter.customizeValueStyle(valueStyle);
        return DynamicReports.cmp.text(new FieldTextExpression(entryField, t, formatter)).setStyle(valueStyle);
    }

    /**
     * The chosen table template of the linked library, or a table of its default fields.
     */
    private TableReportTemplate getLinkedTableTemplate(LocalLibrary linkedLibrary, String templateId) {
        // When the stored id does not load as a TableReportTemplate, the method falls back to the
        // default table built below.
        if (!LINKS_DEFAULT.equals(templateId)) {
            ReportTemplateBase template = new ReportTemplatesStorage(linkedLibrary.getUuid()).loadById(templateId);
            if (template instanceof TableReportTemplate) {
                return (TableReportTemplate) template;
            }
        }
        // The fallback table uses the linked library title, is not a favourite, and shows the
        // fields chosen by TableReportTemplate.getDefaultDisplayFields.
        return new TableReportTemplate(linkedLibrary.getTitle(), false, TableReportTemplate.getDefaultDisplayFields(linkedLibrary)
                .stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
    }

    @Override
    public String getIconId() {
        // Classpath path of the icon for this report type.
        return "/images/toolbar/cards-16.png";
    }

    @Override
    public JSONObject toJson() {
        // Colours are stored as ints and enums by name. Every key written here is read back with a
        // get method, which in org.json throws JSONException when the key is missing.
        JSONObject jsonObject = super.toJson();
        jsonObject.put("field_label_font", JsonUtils.fontToJson(fieldLabelFont));
        jsonObject.put("field_label_color", ColorUtils.colorToInt(fieldLabelColor));
        jsonObject.put("field_title_position", fieldTitlePosition.name());
        jsonObject.put("field_value_font", JsonUtils.fontToJson(fieldValueFont));
        jsonObject.put("field_value_color", ColorUtils.colorToInt(fieldValueColor));
        jsonObject.put("display_empty_fields", displayEmptyFields);
        jsonObject.put("page_label_font", JsonUtils.fontToJson(pageLabelFont));
        jsonObject.put("page_label_color", ColorUtils.colorToInt(pageLabelColor));
        jsonObject.put("page_title_alignment", pageTitleAlignment.name());
        jsonObject.put("page_title_underline", pageTitleUnderline);
        jsonObject.put("page_position", pagePosition.name());
        // The template map is stored as a nested object, with link field UUIDs as keys and setting
        // strings as values.
        jsonObject.put("linked_templates", new JSONObject(linkedReportTemplates));
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // The base class fields are restored before the card settings.
        super.parseJson(jsonObject);
        fieldLabelFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("field_label_font"));
        fieldLabelColor = ColorUtils.colorFromInt(jsonObject.getInt("field_label_color"));
        // Enum names are read with valueOf, which throws IllegalArgumentException on a name the
        // enum does not have.
        fieldTitlePosition = FieldTitlePosition.valueOf(jsonObject.getString("field_title_position"));
        fieldValueFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("field_value_font"));
        fieldValueColor = ColorUtils.colorFromInt(jsonObject.getInt("field_value_color"));
        displayEmptyFields = jsonObject.getBoolean("display_empty_fields");
        pageLabelFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("page_label_font"));
        pageLabelColor = ColorUtils.colorFromInt(jsonObject.getInt("page_label_color"));
        pageTitleAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("page_title_alignment"));
        pageTitleUnderline = jsonObject.getBoolean("page_title_underline");
        pagePosition = PagePosition.valueOf(jsonObject.getString("page_position"));
        JSONObject linkedTemplates = jsonObject.getJSONObject("linked_templates");
        // Entries are put into the existing final map, overwriting any entry with the same key.
        for (String key : linkedTemplates.keySet()) {
            linkedReportTemplates.put(key, linkedTemplates.getString(key));
        }
    }

    /**
     * Base of the expressions that work on the card's entry.
     */
    private abstract static class EntryExpression<T> extends AbstractComplexExpression<T> {
        EntryExpression(FieldBuilder<Entry> entryField) {
            // The entry field is registered as the only sub-expression, which is why evaluate can
            // read the current row's Entry at index 0.
            addExpression(entryField);
        }

        @Override
        public T evaluate(List<?> values, ReportParameters reportParameters) {
            // Unwraps the Entry and hands it to the typed evaluate that each subclass implements.
            return evaluate((Entry) values.get(0), reportParameters);
        }

        protected abstract T evaluate(Entry entry, ReportParameters reportParameters);
    }

    private static class NotEmptyFieldExpression extends EntryExpression<Boolean> {
        private final FieldTemplate template;

        NotEmptyFieldExpression(FieldBuilder<Entry> entryField, FieldTemplate template) {
            super(entryField);
            this.template = template;
        }

        @Override
        protected Boolean evaluate(Entry entry, ReportParameters reportParameters) {
            // A field that is absent from the entry counts as empty, so the row is hidden when
            // empty fields are not displayed.
            EntryField field = entry.getField(template.getUuid());
            return field != null && !field.isEmptyValue();
        }
    }

    /**
     * The field's value as text: through the formatter's value formatter if it has one, else as
     * its data type prints it.
     */
    private class FieldTextExpression extends EntryExpression<String> {
        /**
         * This is an inner class rather than a static one because formatter.format receives the
         * enclosing template as CardReportTemplate.this.
         */
        private final FieldTemplate template;
        private final IFieldReportFormatter formatter;

        FieldTextExpression(FieldBuilder<Entry> entryField, FieldTemplate template, IFieldReportFormatter formatter) {
            super(entryField);
            this.template = template;
            this.formatter = formatter;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected String evaluate(Entry entry, ReportParameters reportParameters) {
            Object value = formatter.format(entry.getField(template.getUuid()), CardReportTemplate.this);
            // A null from the formatter returns null at once, without reaching the value formatter
            // or the data type.
            if (value == null) {
                return null;
            }
            DRIValueFormatter valueFormatter = formatter.getValueFormatter();
            if (valueFormatter != null) {
                return String.valueOf(valueFormatter.format(value, reportParameters));
            }
            // Example: without a value formatter, a list such as [red, blue] prints as "red,
            // blue".
            if (value instanceof Collection) {
                return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
            }
            // Any other value is printed by the formatter's data type, using the report locale.
            return formatter.getType().valueToString(value, reportParameters.getLocale());
        }
    }

    private class FirstImageExpression extends EntryExpression<String> {
        private final FieldTemplate template;
        private final IFieldReportFormatter formatter;

        FirstImageExpression(FieldBuilder<Entry> entryField, FieldTemplate template, IFieldReportFormatter formatter) {
            super(entryField);
            this.template = template;
            this.formatter = formatter;
        }

        @Override
        protected String evaluate(Entry entry, ReportParameters reportParameters) {
            // The formatter result for an image field is used as a list, and the string form of
            // its first element is the image source; an empty or null list gives null.
            List<?> urls = (List<?>) formatter.format(entry.getField(template.getUuid()), CardReportTemplate.this);
            return urls != null && !urls.isEmpty() ? urls.get(0).toString() : null;
        }
    }

    /**
     * Finds the entries linked with a card's entry in one direction.
     */
    private interface ILinkedEntries {
        /**
         * Shared by HasLinkedEntriesExpression and LinkedEntriesDataSourceExpression, so the
         * visibility test and the rows use the same lookup.
         */
        List<Entry> find(Entry entry);
    }

    /**
     * The entries a link field of the card's entry points to.
     */
    private static class LinksToEntries implements ILinkedEntries {
        private final FieldTemplate linkField;
        private final LocalLibrary slaveLibrary;

        LinksToEntries(FieldTemplate linkField, LocalLibrary slaveLibrary) {
            this.linkField = linkField;
            this.slaveLibrary = slaveLibrary;
        }

        @Override
        public List<Entry> find(Entry entry) {
            // The field's controller resolves the stored link value into entries of the target
            // library.
            return ((LinkToEntryFieldController) linkField.getController()).getEntries(entry.getField(linkField.getUuid()), slaveLibrary.getUuid());
        }
    }

    /**
     * The active entries of another library whose link field points to the card's entry.
     */
    private static class LinksFromEntries implements ILinkedEntries {
        private final LocalLibrary masterLibrary;
        private final FieldTemplate masterField;

        LinksFromEntries(LocalLibrary masterLibrary, FieldTemplate masterField) {
            this.masterLibrary = masterLibrary;
            this.masterField = masterField;
        }

        @Override
        public List<Entry> find(Entry entry) {
            // Each call scans every cached entry of the linking library. It keeps those with
            // status 0 whose link field value holds the card entry's UUID, and an entry with no
            // value in that field is skipped.
            return ModelCache.INSTANCE.getEntriesCache().getUnchecked(masterLibrary.getUuid()).values().stream()
                    .filter(e -> e.getStatus() == 0)
                    .filter(e -> {
                        EntryField linkField = e.getField(masterField.getUuid());
                        return linkField != null && LinkToEntryFieldController.isHaveLink(linkField, entry.getUUID());
                    })
                    .collect(Collectors.toList());
        }
    }

    private static class HasLinkedEntriesExpression extends EntryExpression<Boolean> {
        private final ILinkedEntries linkedEntries;

        HasLinkedEntriesExpression(FieldBuilder<Entry> entryField, ILinkedEntries linkedEntries) {
            super(entryField);
            this.linkedEntries = linkedEntries;
        }

        @Override
        protected Boolean evaluate(Entry entry, ReportParameters reportParameters) {
            // True when the lookup finds at least one entry; the result controls whether the block
            // prints.
            return !linkedEntries.find(entry).isEmpty();
        }
    }

    /**
     * The rows of a linked entries table for the card's entry.
     */
    private static class LinkedEntriesDataSourceExpression extends EntryExpression<JRDataSource> {
        private final TableReportTemplate table;
        private final LocalLibrary linkedLibrary;
        private final ILinkedEntries linkedEntries;

        LinkedEntriesDataSourceExpression(FieldBuilder<Entry> entryField, TableReportTemplate table, LocalLibrary linkedLibrary, ILinkedEntries linkedEntries) {
            super(entryField);
            this.table = table;
            this.linkedLibrary = linkedLibrary;
            this.linkedEntries = linkedEntries;
        }

        @Override
        protected JRDataSource evaluate(Entry entry, ReportParameters reportParameters) {
            // A fresh data source is built for each card from that card's linked entries. It uses
            // the table's full report field list, including hidden group fields, so that the
            // table's grouping can read them.
            return table.createDataSource(table.getReportFieldStream(linkedLibrary).collect(Collectors.toList()), linkedEntries.find(entry));
        }
    }
}
