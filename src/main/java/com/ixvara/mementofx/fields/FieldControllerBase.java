/*
 * Serves as the base of every field type and holds a static registry that maps each type's code to
 * one shared controller instance, kept in registration order. Subclasses supply the code, title,
 * string value, empty check, card view and comparison. The base gives default behaviour for
 * editing, sorting, grouping, export, reports, scripting and table columns. Template options and
 * per-value attributes are stored as JSON through a Gson that the static initializer creates after
 * all controllers are registered.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.exporters.DefaultFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("Convert2Diamond")
public abstract class FieldControllerBase {

    /**
     * A LinkedHashMap keeps the order of the static block, so listTypes returns the types in that
     * order. A second controller with the same code would replace the first but keep its original
     * position.
     */
    private static final Map<String, FieldControllerBase> controllersMap = new LinkedHashMap<>();
    /**
     * It is assigned only after registration in the static block, so it is still null while
     * controller constructors run.
     */
    private static Gson gson;

    static {
        register(new StringFieldController(),
                new IntFieldController(),
                new RealFieldController(),
                new MoneyFieldController(),
                new ImageFieldController(),
                new DateFieldController(),
                new DateTimeFieldController(),
                new TimeFieldController(),
                new DurationFieldController(),
                new BooleanFieldController(),
                new SingleChoiceFieldController(),
                new MultiChoiceFieldController(),
                new RadioFieldController(),
                new CheckboxesFieldController(),
                new DynamicListFieldController(),
                new TagsFieldController(),
                new FileFieldController(),
                new RatingFieldController(),
                new PasswordFieldController(),
                new PhoneFieldController(),
                new URLFieldController(),
                new EmailFieldController(),
                new LinkToEntryFieldController(),
                new ContactFieldController(),
                new BarcodeFieldController(),
                new IntListFieldController(),
                new AudioFieldController(),
                new PaintFieldController(),
                new MapFieldController(),
                new CalcFieldController(),
                new JavaScriptFieldController(),
                new RichTextFieldController(),
                new SubheaderFieldController(),
                new ColorFieldController(),
                new UserFieldController());
        // The Gson is assigned only after every controller has been registered and constructed.
        gson = new Gson();
    };

    /**
     * Returns the map's live values view rather than a copy.
     */
    public static Collection<FieldControllerBase> listTypes(){
        return controllersMap.values();
    }

    private static void register(FieldControllerBase... fieldControllers){
        for (FieldControllerBase fieldController : fieldControllers) {
            controllersMap.put(fieldController.getCode(), fieldController);
        }
    }

    /**
     * Returns null for a code that was never registered.
     */
    public static FieldControllerBase getController(final String code){
        return controllersMap.get(code);
    }

    public abstract String getCode();

    public abstract String getStringValue(final EntryField field);

    public abstract boolean isEmptyValue(final EntryField field);

    public abstract Node createCardView(final EntryField field, Pane parent);

    /**
     * By default the edit card is the view card. Types with an editable control override this.
     */
    public Node createCardEdit(final EntryField field, Pane parent){
        return createCardView(field, parent);
    }

    public void setCardEditValue(EntryField field, Node editControl, Object value) {
        //default no implementation
    }

    /**
     * Reports whether a validator was bound to the property. The default binds nothing and returns
     * false.
     */
    public boolean bindEditValidator(Node editControl, BooleanProperty booleanProperty) {
        return false;
    }

    public void saveCardEdit(Node editControl, final EntryField field){
    }

    public FieldTitlePosition getViewFieldTitlePosition(final EntryField field){
        return FieldTitlePosition.LEFT;
    }

    /**
     * Unless overridden, the title in edit mode sits where it does in view mode.
     */
    public FieldTitlePosition getEditFieldTitlePosition(final EntryField field){
        return getViewFieldTitlePosition(field);
    }

    public boolean isSorted(){
        return true;
    }

    public boolean isGrouped(){
        return true;
    }

    public abstract int compare(final EntryField o1, final EntryField o2);

    public String getListThumbURI(final EntryField field){
        return null;
    }

    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass(){
        return FieldJsonOptionBase.class;
    }

    /**
     * Builds the options object through the options class's no-argument constructor, so every
     * options class needs one.
     */
    protected FieldJsonOptionBase createDefaultFieldJsonOption() throws IllegalAccessException, InstantiationException {
        return getJsonOptionsClass().newInstance();
    }

    /**
     * Null or empty options JSON yields a fresh default object. Any decoding or reflection failure
     * is rethrown as a RuntimeException.
     */
    public FieldJsonOptionBase getJsonOptions(final FieldTemplate template) {
        try {
            return StringUtils.isEmpty(template.getOptionsJson()) ? createDefaultFieldJsonOption() : gson.fromJson(template.getOptionsJson(), getJsonOptionsClass());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void saveJsonOptions(final FieldTemplate template, FieldJsonOptionBase options){
        template.setOptionsJson(gson.toJson(options));
    }

    public Node createListStatusView(final EntryField field){
        Label lbl = new Label(getStringValueAsListStatus(field));
        lbl.setTextAlignment(TextAlignment.RIGHT);
        lbl.setStyle("-fx-font-size:12;" +
                "");
        return lbl;
    }

    /**
     * Returns 263, or 263 + 120 = 383 when the edit title is placed ABOVE.
     */
    protected int getEditWidthDefault(final EntryField field){
        final int DEF_WIDTH = 263;
        return DEF_WIDTH + (getEditFieldTitlePosition(field) == FieldTitlePosition.ABOVE ? 120 : 0);
    }

    /**
     * The field argument is not used. The huge preferred and maximum widths let the node stretch
     * to fill its parent, and it never shrinks below 100.
     */
    protected void setEditWidth(final EntryField field, Region node){
        node.setMinWidth(100);
        node.setPrefWidth(Integer.MAX_VALUE);
        node.setMaxWidth(Integer.MAX_VALUE);
    }

    protected String getStringValueAsListStatus(final EntryField field) {
        return getStringValue(field);
    }

    public FieldContent createDefaultEmptyContent(final FieldTemplate field){
        return new FieldContent();
    }

    /**
     * A new template content uses the field UUID as both its field UUID and its owner UUID.
     */
    public TemplateContent createDefaultTemplateContent(String fieldUUID){
        TemplateContent tc = new TemplateContent();
        tc.setFieldUUID(fieldUUID);
        tc.setOwnerUUID(fieldUUID);
        return tc;
    }

    public IFieldFilter getFilter(){
        return null;
    }

    public String getRawStringValue(final EntryField field) {
        return getStringValue(field);
    }

    /**
     * Scripts see the raw string value unless a type overrides this, as the dynamic list does.
     */
    public Object getJavaScriptValue(final EntryField field, Scriptable scope) {
        return field.getStringValue();
    }

    public boolean isVisible(final EntryField field) {
        return true;
    }

    public IFieldExporter getExporter(){
        return new DefaultFieldExporter();
    }

    public IFieldExporter getInnerExporter(){
        return getExporter();
    }

    /**
     * Requires exactly the same concrete class. A subclass and its parent do not match, for
     * example EmailFieldController against StringFieldAdvController.
     */
    public boolean isSupportInnerExportValueFrom(final FieldControllerBase type){
        return type.getClass().equals(this.getClass());
    }

    /**
     * String template id
     */
    public abstract String getTitle();

    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, final ILibraryFieldsGetter fields){
        return Collections.emptyList();
    }

    public FieldUsage[] listRoles(){
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS};
    }

    public List<IFieldDependType> getSupportDepends(){
        return Arrays.asList(new VisibleFieldDependType());
    }

    protected EntryLayoutBuilder getEntryLayoutBuilder(final Pane editPane) {
        // Requires the pane to be in a scene whose window implements IEditEntryLayoutBuilderStage.
        // Otherwise the cast fails with a ClassCastException.
        return ((IEditEntryLayoutBuilderStage)editPane.getScene().getWindow()).getEntryLayoutBuilder();
    }

    protected Class<?> getAttributesClass(){
        return null;
    }

    @Nullable
    public Object getAttributes(final FieldContent fieldContent){
        // Returns null when the type has no attributes class or the content has no attributes.
        // Otherwise it decodes the JSON into that class.
        return getAttributesClass() != null && !CommonUtils.isEmpty(fieldContent.getAttr()) ?
                gson.fromJson(fieldContent.getAttr(), getAttributesClass()) : null;
    }

    public void setAttributes(final FieldContent fieldContent, Object attributes){
        // Passing null clears the stored attributes instead of writing the JSON "null".
        fieldContent.setAttr(attributes != null ? gson.toJson(attributes) : null);
    }

    public boolean isCanHaveValue(){
        return true;
    }

    public IFieldReportFormatter getReportFormatter(final FieldTemplate fieldTemplate){
        return new TextReportFormatter();
    }

    public IFieldGroupBuilder getGroupBuilder(){
        return null;
    }

    public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener){
    }

    public boolean isCanBeUnique(){
        return true;
    }

    public FieldTableColumn<?> createTableColumn(final FieldTemplate field, LocalLibrary localLibrary) {
        // The cell shows the string value of the row entry's field with this template's UUID.
        // Subclasses such as the dynamic list cast the result back to a String column.
        FieldTableColumn<String> column = new FieldTableColumn(field);
        column.setCellValueFactory(cellData -> new ReadOnlyStringWrapper((cellData.getValue()).getField(field.getUuid()).getStringValue()));
        return column;
    }

    public boolean isCanBeReadonly() {
        return true;
    }

    public boolean isSupportPrefill() {
        return true;
    }

    /**
     * Only ABOVE changes the base default edit width, adding 120 in getEditWidthDefault.
     */
    public enum FieldTitlePosition {
        NONE,
        ABOVE,
        LEFT,
        LEFT_TOP,
        LEFT_CENTER
    }

    /**
     * The public fields are what Gson writes to and reads from the template's options JSON. The
     * setters return this so calls can be chained.
     */
    public static class FieldJsonOptionBase {
        public String fieldDelimiter;
        public String validation;

        public FieldJsonOptionBase setFieldDelimiter(String fieldDelimiter) {
            this.fieldDelimiter = fieldDelimiter;
            return this;
        }

        public FieldJsonOptionBase setValidation(String validation) {
            this.validation = validation;
            return this;
        }
    }
}
