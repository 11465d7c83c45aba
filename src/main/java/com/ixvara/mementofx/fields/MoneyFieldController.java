/*
 * Adds a currency to the real-number field type. The currency code is kept in the template
 * content's string. It is put in front of each number that formatNumber returns, and it decides
 * how many fraction digits the on-screen formatter and the report formatter use. The currency list
 * and each lookup go through one static loader, which reads an index of resource files under
 * /currency on the classpath. Default template content takes its currency from a localized string,
 * and measures and increment/decrement buttons are turned off for this type.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import javafx.collections.FXCollections;

import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.Nullable;

public class MoneyFieldController extends RealFieldController {

    @Override
    public String getTitle() {
        return "field.type.money";
    }

    @Override
    public String getCode() {
        return "ft_money";
    }

    @Override
    @Nullable
    protected String formatNumber(FieldTemplate template, Number value) {
        // The code is read straight from the template content, so it is prepended even when
        // getCurrency cannot resolve it; for example "USD" and a base result of "12.50" give "USD
        // 12.50".
        return getCurrentCurrencyCode(template)+" "+ super.formatNumber(template, value);
    }

    private String getCurrentCurrencyCode(FieldTemplate fieldTemplate) {
        return fieldTemplate.getContent().getStringContent();
    }

    private void setCurrency(FieldTemplate fieldTemplate, CurrencyMap.Currency currency) {
        fieldTemplate.getContent().setStringContent(currency.getCode());
    }

    private CurrencyMap.Currency getCurrency(FieldTemplate fieldTemplate) {
        return CurrencyMap.INSTANCE.getByCode(currencyFilesLoader, getCurrentCurrencyCode(fieldTemplate));
    }

    @Override
    protected DecimalFormat getDecimalFormatter(FieldTemplate fieldTemplate) {
        CurrencyMap.Currency currency = getCurrency(fieldTemplate);
        DecimalFormat decimalFormat = super.getDecimalFormatter(fieldTemplate);
        decimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);
        // Falls back to two digits when the stored code resolves to no currency. The minimum is
        // then set equal to the maximum, so with two digits the value 5 shows as "5.00" rather
        // than "5".
        decimalFormat.setMaximumFractionDigits(currency !=null?currency.getDecimalDigits():2);
        decimalFormat.setMinimumFractionDigits(decimalFormat.getMaximumFractionDigits());
        return decimalFormat;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        List<PropertySheet.Item> items = super.getFieldProperties(template, controller);
        // Inserted at index 0 so the currency chooser comes before the inherited properties;
        // picking an item writes its code back into the template content through setCurrency.
        items.add(0, new SingleChoiceFieldPropertyItem<>("currency", CurrencyMap.Currency.class,
            getCurrency(template), o -> setCurrency(template, o),
            FXCollections.observableArrayList(CurrencyMap.INSTANCE.listCurrency(currencyFilesLoader)),
            new TitledObjectStringConverter<>()));
        return items;
    }

    @Override
    protected boolean isHaveMeasures() {
        return false;
    }

    /**
     * One shared loader, passed to every CurrencyMap call made by this class.
     */
    public static final CurrencyMap.ICurrencyFilesLoader currencyFilesLoader = new CurrencyFilesLoaderImpl();

    private static class CurrencyFilesLoaderImpl implements CurrencyMap.ICurrencyFilesLoader {
        public CurrencyFilesLoaderImpl() {}

        @Override
        public String[] listCurrencyFiles() throws IOException {
            // Each line of /currency/currency.index is taken as one file name, which
            // openCurrencyFile later resolves under /currency/; try-with-resources closes the
            // reader once the lines are collected.
            try(BufferedReader buffer = new BufferedReader(new InputStreamReader(this.getClass()
                    .getResourceAsStream("/currency/currency.index")))) {
                return buffer.lines().toArray(String[]::new);
            }
        }

        @Override
        public InputStream openCurrencyFile(String fileName) throws IOException {
            return this.getClass().getResourceAsStream("/currency/" + fileName);
        }
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent defaultTemplateContent = super.createDefaultTemplateContent(templateUUID);
        // The default currency is whatever the "money.default" localized string holds, so it
        // follows the resource bundle in use.
        defaultTemplateContent.setStringContent(CommonStrings.getString("money.default"));
        return defaultTemplateContent;
    }

    @Override
    protected boolean isShowIncDecButtons(NumberFieldController.NumberFieldJsonOptions numberFieldJsonOptions) {
        return false;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        CurrencyMap.Currency currency = getCurrency(fieldTemplate);
        // Uses the same two-digit fallback as getDecimalFormatter, so reports round the same way
        // as the card display.
        return new DoubleReportFormatter(currency != null ? currency.getDecimalDigits() : 2);
    }
}
