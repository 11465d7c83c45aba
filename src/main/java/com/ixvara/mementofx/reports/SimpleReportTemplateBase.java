/*
 * Holds the settings of a report that shows a chosen list of fields: the field numbers in order,
 * page size and orientation, title font, color and alignment, and whether a page footer is shown.
 * toJson writes these beside the base class's values, and parseJson reads them back under the same
 * keys, so the two must change together. getReportFieldStream turns the stored numbers into
 * visible field templates for one library. createReportBuilder returns a DynamicReports builder
 * with the page format and optional footer already set. createTitleStyle builds a style from the
 * current title settings.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.component.Components;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;

import org.json.JSONObject;

public abstract class SimpleReportTemplateBase extends ReportTemplateBase {

    public static final String DEFAULT_FONT_FAMILY = "Roboto";

    /**
     * Field numbers matched against FieldTemplate.getNumber; their order here is the order of the
     * stream from getReportFieldStream.
     */
    private List<Integer> fields;

    private PageType pageType = ReportGenerator.getDefaultPageType();

    private PageOrientation pageOrientation = PageOrientation.PORTRAIT;

    private Font titleFont = Font.font(DEFAULT_FONT_FAMILY, FontWeight.BOLD, 16);

    private Color titleColor = Color.BLACK;

    private HorizontalTextAlignment titleAlignment = HorizontalTextAlignment.CENTER;

    private boolean displayPageNumber = true;

    /**
     * Leaves fields null, so getFields returns null and getReportFieldStream throws until fields
     * is set, for example by parseJson.
     */
    public SimpleReportTemplateBase() {
    }

    public SimpleReportTemplateBase(String title, boolean favorites, Collection<Integer> fields) {
        super(title, favorites);
        // Copies the given collection, so later changes to the caller's collection do not reach
        // the template; duplicates are kept, and a null collection throws NullPointerException.
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Returns the live list, so changes made through it change what is reported and what toJson
     * writes.
     */
    public List<Integer> getFields() {
        return fields;
    }

    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        // Builds a number-to-template map of the library's visible fields, then walks the stored
        // numbers in their own order and drops numbers with no visible template; for example
        // fields [3, 1, 7] with visible templates 1 and 3 yields template 3, then template 1. A
        // repeated number in fields yields its template twice, while two templates sharing one
        // number make Collectors.toMap throw IllegalStateException.
        final LibraryAccessManager lam = LibraryAccessManager.get(library.getUuid());
        final Map<Integer, FieldTemplate> fieldsMap =
                ModelUtils.getFields(library.getUuid())
                        .stream()
                        .filter(lam::isFieldVisible)
                        .collect(Collectors.toMap(FieldTemplate::getNumber, f->f));

        return fields
                .stream()
                .map(fieldsMap::get)
                .filter(Objects::nonNull);
    }

    public PageType getPageType() {
        return pageType;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(PageOrientation pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public HorizontalTextAlignment getTitleAlignment() {
        return titleAlignment;
    }

    public void setTitleAlignment(HorizontalTextAlignment titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    public void setDisplayPageNumber(boolean displayPageNumber) {
        this.displayPageNumber = displayPageNumber;
    }

    @Override
    public JSONObject toJson() {
        // The base class's keys come first, and the keys added here are the ones parseJson reads
        // back; enums are stored by name and the color as an int from ColorUtils.
        JSONObject jsonObject = super.toJson();
        jsonObject.put("fields", (Object) fields);
        jsonObject.put("page_type", pageType.name());
        jsonObject.put("page_orientation", pageOrientation.name());
        jsonObject.put("title_font", JsonUtils.fontToJson(titleFont));
        jsonObject.put("title_color", ColorUtils.colorToInt(titleColor));
        jsonObject.put("title_alignment", titleAlignment.name());
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // Reads the base values first, then each key written by toJson; a missing key makes the
        // getX call throw JSONException, and an unknown enum name makes valueOf throw
        // IllegalArgumentException.
        super.parseJson(jsonObject);
        // A fresh list replaces the old one, and jsonArrayToIntArray fills it from the JSON array.
        fields = FXCollections.observableArrayList();
        JsonUtils.jsonArrayToIntArray(jsonObject.getJSONArray("fields"), fields);
        pageType = PageType.valueOf(jsonObject.getString("page_type"));
        pageOrientation = PageOrientation.valueOf(jsonObject.getString("page_orientation"));
        titleFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("title_font"));
        titleColor = ColorUtils.colorFromInt(jsonObject.getInt("title_color"));
        titleAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("title_alignment"));
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        // The library and entries are not used here; the builder starts empty, gets a "page X of
        // Y" footer when displayPageNumber is set, and then gets the stored page size and
        // orientation.
        JasperReportBuilder report = DynamicReports.report();

        if (displayPageNumber) {
            //set page footer
            report.addPageFooter(Components.pageXofY());
        }

        report.setPageFormat(pageType, pageOrientation);
        return report;
    }

    public StyleBuilder createTitleStyle() {
        // Reads through the getters, so a subclass that overrides them changes the title style;
        // the padding of 10 keeps space below the title.
        return ReportStyleHelper
                .textStyle(getTitleFont(), getTitleColor())
                .setTextAlignment(getTitleAlignment(), VerticalTextAlignment.MIDDLE)
                .setBottomPadding(10);
    }
}
