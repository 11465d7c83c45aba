/*
 * Stores, shows and edits plain text field values, encrypting the stored text when the field's
 * library has an encryptor and decrypting it on every read. Card editing uses a single-line field
 * when the template is single-line, has autofill rules or has autocomplete on; otherwise it uses a
 * text area that grows as text is typed. Template options share the template's content: its string
 * holds the default value and its integer holds option bits that the property sheet reads and
 * writes. Table columns reuse the same encryption path on edit commit and refresh the suggestion
 * list after each commit.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.StringFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.MultiLineTextTableCell;
import com.ixvara.mementofx.ui.table.StringFieldTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TasksUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

public class StringFieldController extends FieldControllerBase implements IIndexField, ICalcValue, IImportedField, IValidatedField {

    /**
     * Lower bound for the text area's preferred row count, so even an empty value gets one row.
     */
    private static final int DEFAULT_AREA_ROW_COUNT = 1;

    /**
     * Positions in the bit set built from the template's integer content; the shown code reads and
     * writes only the autofill and single-line positions.
     */
    private static final int OPTIONS_BIT_AUTOFILL = 0;
    private static final int OPTIONS_BIT_SINGLELINE = 1;
    private static final int OPTIONS_BIT_CAP_SENTENCES = 2;
    private static final int OPTIONS_BIT_CAP_WORDS = 3;
    private static final int OPTIONS_BIT_CAP_ALL = 4;

    @Override
    public String getTitle() {
        return  "field.type.string";
    }

    @Override
    public String getCode() {
        return "ft_string";
    }

    @Override
    public String getStringValue(EntryField field) {
        return getDecryptedStringContent(field);
    }

    /**
     * Encryption is per library, so a null encryptor means the stored text is already plain and is
     * returned unchanged.
     */
    public String getDecryptedStringContent(EntryField field) {
        final String str = field.getContent().getStringContent();
        final CryptoHelper encryptor = getEncryptor(field);
        return encryptor == null ? str : encryptor.decryptSafe(str);
    }

    protected CryptoHelper getEncryptor(EntryField field) {
        return getEncryptor(field.getTemplate());
    }

    /**
     * The lookup is keyed by the template's library UUID, so every field of one library shares the
     * same encryptor.
     */
    private CryptoHelper getEncryptor(FieldTemplate template) {
        return LibraryCryptManager.INSTANCE.getEncryptor(template.getLibUUID());
    }

    /**
     * Checks the raw stored content, so no decryption is done just to test for emptiness.
     */
    @Override
    public boolean isEmptyValue(EntryField field) {
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    /**
     * A value of 66 or more characters puts the title above; 65 or fewer keeps it on the left.
     */
    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        final String value = getStringValue(field);
        return ((value != null) && (value.length() > 65)) ? FieldTitlePosition.ABOVE : FieldTitlePosition.LEFT;
    }

    /**
     * The template keeps the default value as plain text; it is encrypted here for each new entry,
     * and an encryption failure becomes an unchecked exception. When default values are disabled,
     * the content is left unset.
     */
    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        final FieldContent content = new FieldContent();
        if (isHaveDefaultValueOptions()) {
            final String defaultValue = template.getContent().getStringContent();
            try {
                final CryptoHelper encryptor = getEncryptor(template);
                content.setStringContent(encryptor == null ? defaultValue : encryptor.encrypt(defaultValue));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
        return content;
    }

    /**
     * Subclasses override these hooks to drop the matching items from the property sheet; the
     * default-value hook also controls createDefaultEmptyContent.
     */
    protected boolean isHaveSingleLineOptions() {
        return true;
    }

    protected boolean isHaveAutocompleteOptions() {
        return true;
    }

    protected boolean isHaveDefaultValueOptions() {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        final Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    /**
     * Hook for an icon on the left of the single-line editor; null means no icon is added.
     */
    protected Image getEditFieldImage(EntryField field) {
        return null;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        TextInputControl textField;
        final AutofillRules autofillRules = getAutofillRules(field.getTemplate());
        final String value = getStringValue(field);
        final boolean autocomplete = isWithAutocomplete(field.getTemplate());
        // Autofill rules take precedence over plain autocomplete, so a template with both gets
        // only the autofill binding.
        if (isSingleLine(field.getTemplate()) || (autofillRules != null) || autocomplete) {
            textField = new CustomTextField();
            ((TextField)textField).setText(value);
            if (autofillRules != null) {
                final DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(autofillRules);
                if (source != null) {
                    // The execution context is built once per editor from the template's library
                    // and passed with every completion event, so listeners can fill other fields
                    // from the chosen result.
                    final DesktopAutoFillSourceBase.SourceExecutionContext executionContext = source.createExecutionContext(autofillRules, Database.DB.libraries().get(field.getTemplate().getLibUUID()));
                    final AutofillCompletionTextBinding binding = new AutofillCompletionTextBinding((CustomTextField) textField, source, executionContext, getAutofillQueryFormat());
                    binding.setOnAutoCompleted(event -> {
                        MementoApp.postEvent(new AutoFillEvent(field, event.getCompletion(), autofillRules, executionContext));
                    });
                }
            } else if (autocomplete) {
                // Suggestions are a snapshot of the template's existing values taken when the
                // editor is created, so values saved later don't appear until a new editor is
                // built.
                TextFields.bindAutoCompletion((TextField)textField, new AutoCompletionSuggestionProvider(ModelUtils.listStringContentByTemplate(field.getTemplate())));
            }
            final Image image = getEditFieldImage(field);
            if (image != null) {
                ((CustomTextField)textField).setLeft(new ImageView(image));
            }
        } else {
            TextArea textArea = new TextArea(value);
            textArea.setWrapText(true);
            // Starts with roughly one row per 65 characters: a 130-character value gives 1 +
            // 130/65 = 3 rows, and a null value gives 1.
            textArea.setPrefRowCount(Math.max(DEFAULT_AREA_ROW_COUNT, 1 + ((value != null) ? value.length() : 0) / 65));

            textField = textArea;

            // Grow the area to fit the wrapped text: measure one line, then the whole text
            textField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                // The Text node is measured before any text is set, so its height is one line.
                // Width is the area's width minus 18 pixels of padding. If the full text measures
                // 48 pixels against a 16-pixel line, the area is set to 3 rows.
                final Text calculator = new Text();
                calculator.setFont(textArea.getFont());
                calculator.setWrappingWidth(textArea.getWidth() - 7.0D - 7.0D - 4.0D);
                final Double singleLineHeight = calculator.getLayoutBounds().getHeight();
                calculator.setText(textArea.getText());
                textArea.setPrefRowCount((int)Math.round(calculator.getLayoutBounds().getHeight() / singleLineHeight));
            });

        }

        textField.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, textField);
        return textField;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field counts as valid only while its text is non-empty; returning true reports that
        // a validator was bound.
        property.bind(((TextInputControl)node).textProperty().isNotEmpty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((TextInputControl)node).textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Runs on every text change, including changes made through setCardEditValue.
            listener.call(field);
        });
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser();
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // Goes through setTextToContent so the saved text is encrypted in the same way as table
        // edits.
        String text = getCardEditText(node);
        setTextToContent(field, text);
    }

    /**
     * Shared by card saves and table edit commits. A CryptoHelperException is rethrown unchecked,
     * so a failed save stops before any content is written.
     */
    protected void setTextToContent(EntryField field, String text) {
        final CryptoHelper encryptor = getEncryptor(field);
        if (encryptor == null) {
            field.getContent().setStringContent(text);
        } else {
            try {
                field.getContent().setStringContent(encryptor.encrypt(text));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
    }

    protected String getCardEditText(Node node) {
        return ((TextInputControl)node).getText();
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        final TextInputControl textField = (TextInputControl)node;
        // Objects.toString turns a null value into the text "null".
        textField.setText(Objects.toString(value));
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Compares decrypted values with the collator, so ordering follows the plain text and not
        // the ciphertext.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    /**
     * A missing integer content counts as 0, meaning every option is off.
     */
    private BitSet getExOptionsBitSet(FieldTemplate template) {
        Integer exOptions = template.getContent().getIntContent();
        if (exOptions == null) {
            exOptions = new Integer(0);
        }
        return CommonUtils.integerToBitSet(exOptions);
    }

    /**
     * Reads the current bits, changes one and writes the whole integer back, so the other options
     * are kept.
     */
    private void setExOptionsBitSet(FieldTemplate template, int bitIndex, boolean value) {
        BitSet values = getExOptionsBitSet(template);
        values.set(bitIndex, value);
        template.getContent().setIntContent(CommonUtils.bitSetToInt(values));
    }

    protected boolean isSingleLine(FieldTemplate template) {
        return getExOptionsBitSet(template).get(OPTIONS_BIT_SINGLELINE);
    }

    private boolean isWithAutocomplete(FieldTemplate template) {
        return getExOptionsBitSet(template).get(OPTIONS_BIT_AUTOFILL);
    }

    @Override
    public IFieldFilter getFilter() {
        return new StringFieldFilter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        final FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder().addHint(template);

        if (isHaveDefaultValueOptions()) {
            // The default is stored on the template as plain text; encryption happens only when
            // entry content is created from it.
            propertiesBuilder.add("defaultValue", String.class, template.getContent().getStringContent(), (s) -> {
                template.getContent().setStringContent(s);
            });
        }
        if (isHaveSingleLineOptions()) {
            propertiesBuilder.add("single_line", Boolean.class, isSingleLine(template), (b) -> {
                setExOptionsBitSet(template, OPTIONS_BIT_SINGLELINE, b);
            });
        }

        if (isHaveAutocompleteOptions()) {
            propertiesBuilder.add("autocomplete", Boolean.class, isWithAutocomplete(template), (b) -> {
                setExOptionsBitSet(template, OPTIONS_BIT_AUTOFILL, b);
            });
        }

        propertiesBuilder.addRequired(template);
        if (isCanBeUnique()) {
            propertiesBuilder.addUnique(template);
        }
        if (isCanBeReadonly()) {
            propertiesBuilder.addReadonly(template);
        }
        addValidationProperty(propertiesBuilder, template);
        return propertiesBuilder.build();
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        return true;
    }

    public AutofillRules getAutofillRules(FieldTemplate template) {
        return AutofillRules.fromJson(template.getAutofillJson());
    }

    public void setAutofillRules(FieldTemplate template, @Nullable AutofillRules rules) {
        // Passing null clears the stored JSON, which removes autofill from the template.
        template.setAutofillJson(rules != null ? rules.getJson() : null);
    }

    /**
     * Format handed to the autofill binding; subclasses can override it to query in another form.
     */
    protected String getAutofillQueryFormat() {
        return "text";
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        final FieldTableColumn<String> column = new FieldTableColumn<>(field);
        // Each row's value is read from the entry's field with the same UUID as this template.
        column.setCellValueFactory(cellData -> new SimpleObjectProperty<String>(cellData.getValue().getField(field.getUuid()).getStringValue()));

        // A single provider is built per column and shared by all its cells; it is null when
        // autocomplete is off.
        final AutoCompletionSuggestionProvider suggestionProvider = isWithAutocomplete(field) ? new AutoCompletionSuggestionProvider(ModelUtils.listStringContentByTemplate(field)) : null;
        column.setCellFactory(tableColumn -> {
            return createTableCell(field, suggestionProvider);
        });
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> {
            setTextToContent(inst, v);
            if (suggestionProvider != null) {
                // After the new value is written, the template's values are reloaded through
                // TasksUtils.runLater and passed to the shared provider, so later cells suggest
                // the committed text.
                TasksUtils.runLater(() -> ModelUtils.listStringContentByTemplate(field), suggestionProvider::setValues);
            }
        }));
        return column;
    }

    protected TableCell<Entry, String> createTableCell(FieldTemplate field, AutoCompletionSuggestionProvider suggestionProvider) {
        // Only single-line cells receive the suggestion provider; multi-line cells are created
        // without one.
        return isSingleLine(field) ? new StringFieldTableCell<Entry>(suggestionProvider) : new MultiLineTextTableCell<>();
    }

    /**
     * Suggests values that start with the typed text, ignoring case, drops excluded values and
     * sorts the rest in natural String order. Given values "Apple", "apricot" and "Banana" with
     * input "ap", it returns "Apple" then "apricot", because uppercase sorts first.
     */
    public static class AutoCompletionSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> {

        private Collection<String> values;
        private Collection<String> exclude;

        public AutoCompletionSuggestionProvider(Collection<String> values) {
            // Copies the values into a HashSet, so duplicate stored values produce one suggestion
            // each.
            this.values = new HashSet<>(values);
        }

        public AutoCompletionSuggestionProvider setValues(Collection<String> values) {
            this.values = values;
            return this;
        }

        /**
         * Optional filter; while it is null, nothing is excluded.
         */
        public AutoCompletionSuggestionProvider setExclude(Collection<String> exclude) {
            this.exclude = exclude;
            return this;
        }

        @Override
        public Collection<String> call(AutoCompletionBinding.ISuggestionRequest param) {
            // Empty input returns no suggestions instead of every known value.
            if (getInputText(param).length() == 0) {
                return Collections.emptyList();
            }
            return values.stream().filter(v -> StringUtils.startsWithIgnoreCase(v, getInputText(param)))
                    .filter(v -> (exclude == null) || !exclude.contains(v))
                    .sorted().collect(Collectors.toList());
        }

        /**
         * Hook that lets subclasses change the text used for matching; by default it is the user's
         * raw input.
         */
        protected String getInputText(AutoCompletionBinding.ISuggestionRequest param) {
            return param.getUserText();
        }
    }
}
