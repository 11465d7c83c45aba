/*
 * Shared base for choice-type field controllers. A field's choice items are kept as JSON in the
 * template's string content and parsed into ChoiceItems, with the parsed object cached per library
 * under a key built from the template UUID. The add button on the edit card, the properties list
 * editor and the depend master values all read through listItems and write through saveItems.
 * saveItems serialises back into the template and, when committing, updates the model and clears
 * the library cache so the next read parses again. Bit flags in the template's int content hold
 * extra options: bit 1 is edit-in-list and bit 8 allows adding items while editing a card.
 * Subclasses supply the edit controls, menu items and list options, and filterItemsByDepends
 * narrows items by content dependencies on master fields.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.controllers.ChoiceItemsHelper;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.ChoiceContentDependType;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public abstract class ChoiceFieldControllerBase extends FieldControllerBase implements
        IIndexField,
        IDependMasterField,
        ICalcValue,
        IImportedField,
        IFieldPropertiesEx,
        IFieldListEditable
{
    private static final Logger log = Logger.getLogger(ChoiceFieldControllerBase.class.getName());

    /**
     * One selectable value, stored with short JSON keys. The code is the identity used by the code
     * index, by depend values and by code sets, while the title is the display text and the sort
     * key.
     */
    public static class ChoiceItem implements Comparable<ChoiceItem> {

        @SerializedName("t")
        public String title;

        @SerializedName("c")
        public int code;

        @SerializedName("i")
        public String icon;

        @SerializedName("color")
        public Integer color;

        @SerializedName("def")
        public boolean defaultValue;

        @SerializedName("c_text")
        public boolean useColorForText;

        /**
         * Returns a boxed value so create can use it as a method reference together with
         * max(Integer::compare).
         */
        public Integer getCode() {
            return code;
        }

        public boolean isHaveIcon(){
            // With one argument this is true only when icon is neither null nor empty.
            return StringUtils.isNoneEmpty(icon);
        }

        public Image getIcon(int height){
            // Returns null when no icon id is set, so callers must handle a null image.
            return isHaveIcon()? LibraryIconLoader.GET.loadIconById(icon, height): null;
        }

        @Override
        public String toString() {
            return title;
        }

        @Override
        public int compareTo(@NotNull ChoiceItem o) {
            // Orders by title alone, case-sensitive, which is the order list() uses when sort is
            // on; equal titles compare as 0 and a null title throws NullPointerException.
            return title.compareTo(o.title);
        }
    }

    /**
     * The item list in its stored order, the sort flag and a lookup from code to item.
     */
    public static class ChoiceItems {

        @SerializedName("sl")
        private List<ChoiceItem> items = new ArrayList<>();

        @SerializedName("sort")
        private boolean sort;

        /**
         * Filled only in fromJson; create does not add to it, so getByCode sees the items as they
         * were parsed.
         */
        private Map<Integer, ChoiceItem> map = new LinkedHashMap<>();

        public ChoiceItems() {
        }

        public static ChoiceItems fromJson(String json){
            // After Gson parses the list, the loop indexes it by code; with duplicate codes the
            // later item wins in the map.
            ChoiceItems items = ModelUtils.gson.fromJson(json, ChoiceItems.class);
            for(ChoiceItem item: items.items){
                items.map.put(item.code, item);
            }
            return items;
        }

        public String toJson(){
            return ModelUtils.gson.toJson(this);
        }

        public ChoiceItem getByCode(int code){
            return map.get(code);
        }

        public List<ChoiceItem> getByCodes(Set<Integer> codes){
            // An empty set returns an immutable empty list; otherwise the result follows the
            // stored item order, not the order of the set.
            return codes.size() > 0? items.stream().filter(i -> codes.contains(i.code)).collect(Collectors.toList()): Collections.emptyList();
        }

        public ChoiceItem findByTitle(String value){
            // Only the stored title is trimmed and value is compared as given, ignoring case, so a
            // stored " Red " matches "red" but not " red".
            return items.stream().filter(i -> i.title.trim().equalsIgnoreCase(value)).findFirst().orElse(null);
        }

        public List<ChoiceItem> list(){
            // With sort on this returns a new sorted copy; with sort off it returns the live
            // backing list, so changing it changes this object.
            return sort? items.stream().sorted().collect(Collectors.toList()): items;
        }

        public List<ChoiceItem> originalList(){
            // Always the live backing list in stored order, whatever the sort flag says.
            return items;
        }

        public ChoiceItem create(String title){
            ChoiceItem item = new ChoiceItem();
            item.title = title;
            // The new code is the highest existing code plus one, or 1 for an empty list; for
            // codes 3, 7 and 5 the new item gets 8. Icon, colour and the default flag are left
            // unset.
            item.code = items.stream().map(ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;
            items.add(item);
            return item;
        }

        public boolean isSort() {
            return sort;
        }

        public void setSort(boolean sort) {
            this.sort = sort;
        }
    }

    /**
     * Cached read; the returned object is shared by every cached caller for that library, so it is
     * not a private copy.
     */
    public ChoiceItems listItems(FieldTemplate template){
        return listItems(template, true);
    }

    @SuppressWarnings("unchecked")
    public ChoiceItems listItems(FieldTemplate template, boolean useCache){
        ConcurrentMap<String, Object> libCache = LibraryCommonCache.GET.get(template.getLibUUID()).asMap();
        // With useCache false the cache is neither read nor written, which gives addItem, the
        // properties editor and getDependMasterValues a freshly parsed object they can change.
        ChoiceItems items = useCache? (ChoiceItems) libCache.get("choice_items_" + template.getUuid()): null;
        if(items == null){ //cache miss
            String stringContent = template.getContent().getStringContent();
            // Null or empty content yields an empty list with sort off.
            items = StringUtils.isEmpty(stringContent) ? new ChoiceItems() : ChoiceItems.fromJson(stringContent);
            if(useCache) {
                libCache.put("choice_items_" + template.getUuid(), items);
            }
        }
        return items;
    }

    public void saveItems(FieldTemplate template, List<ChoiceItem> items, boolean sort, boolean commitToDB){
        ChoiceItems choiceItems = new ChoiceItems();
        // The caller's list is copied, so later changes to that list do not reach the serialised
        // object.
        choiceItems.items = new ArrayList<>(items); //перебъем для синхронизации
        choiceItems.sort = sort;

        // Without a commit only the in-memory template changes, and the cache keeps the old parsed
        // list.
        template.getContent().setStringContent(choiceItems.toJson());
        // A commit persists the template and then clears the whole library cache, including the
        // entries for other templates.
        if(commitToDB){
            ModelUtils.updateFieldModel(template);
            LibraryCommonCache.GET.clear(template.getLibUUID()); //очищаем кэш, необходимо обновить внешний вид таблицы
        }
    }


    /**
     * Called by addItem after the new item has been saved, so the subclass can show it in the node
     * built by addUIControlsToCardEdit.
     */
    protected abstract void addItemToCardEdit(Node cardEditNode, ChoiceItem item);


    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");
        return label;
    }


    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // Holds the subclass controls, followed by the optional add button.
        HBox hBox = new HBox(2);

        addUIControlsToCardEdit(hBox, field, parent);

        // The button appears only for a library with a UUID that the user owns, and only when
        // option bit 8 is set.
        if(shouldShowAddRowButtonInCardEdit(field.getTemplate())){
            //добавляем кнопку добавления нового значения в лист
            Button addItemButton = new Button();
            addItemButton.getStyleClass().add("button-next-text-field");
            addItemButton.setGraphic(UIUtils.createImageViewWithStyle("icon_plus"));
            // The handler captures hBox, which reaches addItemToCardEdit once the dialog returns a
            // title.
            addItemButton.setOnAction(actionEvent -> openDialogEditNewRowAndAdd(hBox, field));
            hBox.getChildren().add(addItemButton);
        }

        setEditWidth(field, hBox);
        return hBox;
    }

    protected void openDialogEditNewRowAndAdd(Node cardEdit, EntryField field){
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.choice.add_item"));
        // Blocks until the dialog closes; cancelling gives an empty Optional, so nothing is added.
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(t -> {
            addItem(cardEdit, t, field.getTemplate());
        });
    }

    /**
     * Copies the items, sorted when sort is on, into an observable list; any change to it passes
     * the whole list to saver.
     */
    private ObservableList<ChoiceItem> getChoiceItems(ChoiceItems choiceItems, Consumer<List<ChoiceItem>> saver){
        ObservableList<ChoiceItem> items = FXCollections.observableArrayList(choiceItems.list());
        items.addListener((ListChangeListener) c -> saver.accept(items));
        return items;
    }

    /**
     * Reads an uncached copy, appends the item with the next code, commits it, which also clears
     * the library cache, and then hands the item to the subclass.
     */
    private void addItem(Node node, String title, FieldTemplate template){
        ChoiceItems choiceItems = listItems(template, false);

        ChoiceItem newItem = choiceItems.create(title);
        // Saves the stored order and the current sort flag, so the new item ends up last in the
        // saved order.
        saveItems(template, choiceItems.items, choiceItems.sort, true);

        addItemToCardEdit(node, newItem);
    }

    protected abstract ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent);



    //позволяет определить можно ли редактировать список
    protected boolean shouldShowAddRowButtonInCardEdit(FieldTemplate field){
        // A template without a library UUID returns false before any library lookup.
        if(field.getLibUUID() == null) return false;
        boolean libOwner = LibraryHelper.getLocalLibrary(field).isOwner();
        boolean exOptionSet = isAbleToCreateNewRowWhenEditing(field);
        return libOwner && exOptionSet;
    }


    /**
     * можно ли создавать новую строку для данного поля во время редактирования карточки
     */
    private final static int ABILITY_CREATE_NEW_ITEM_WHEN_EDIT = 8;
    /**
     * Bit 8 of the template's int content.
     */
    private boolean isAbleToCreateNewRowWhenEditing(FieldTemplate template){
        return  this.isExOptionSet(template, ABILITY_CREATE_NEW_ITEM_WHEN_EDIT);
    }

    private void setAbleToCreateNewRowWhenEditing(FieldTemplate template, boolean newValue){
        setExOptionValue(template, ABILITY_CREATE_NEW_ITEM_WHEN_EDIT, newValue);
    }

    protected boolean isExOptionSet(FieldTemplate field, int optionCode){
        // A null int content counts as no options; with 9 (1|8) both edit-in-list and new-row
        // editing are on.
        Integer intExOptions = field.getContents().get(0).getIntContent();
        return intExOptions != null? (intExOptions & optionCode) != 0 : false;
    }
    protected void setExOptionValue(FieldTemplate field,  int optionCode, boolean value){
        Integer intExOptions=  field.getContent().getIntContent();
        // A null value is treated as 0 before bits are set.
        if(intExOptions == null){
            intExOptions = 0;
        }

        // Setting ORs the bit in and clearing ANDs with its complement, leaving the other bits as
        // they are; clearing 8 from 9 gives 1.
        if(value){
            intExOptions = intExOptions | optionCode;
        } else{
            intExOptions =  intExOptions & (~optionCode);
        }
        // This changes only the in-memory template; nothing is persisted here.
        field.getContent().setIntContent(intExOptions);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return fieldPropertiesBuilder(template, controller).build();
    }

    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate template, ILibraryFieldsGetter controller){
        FieldPropertiesBuilder properties =  new FieldPropertiesBuilder()
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .addEditInList(template);

        // Offered only when the subclass supports it and the controller reports library fields;
        // the setter toggles bit 8.
        if(isSupportCreateNewItemWhenEditEntry() && controller.isLibraryFields()){
            properties.add("can_create_new_row_when_editing_choice_fields",
                Boolean.class,
                isAbleToCreateNewRowWhenEditing(template),
                (value) -> setAbleToCreateNewRowWhenEditing(template, value));
        }

        return properties;
    }


    /**
     * true если есть возможность редактирования список в рамках редактирования карточки
     */
    protected boolean isSupportCreateNewItemWhenEditEntry(){
        // Subclasses override this with false to hide the option.
        return true;
    }

    @Override
    public String getPropertiesExTitle() {
        return "items";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<ChoiceItemsListController> loader = new FXMLLoaderHelper<>("/views/choice_items_list.fxml");
        //список изменяемый - временный в памяти
        //обновление возвращаемыго списка означает, что что-то изменилось (сохранять)
        ChoiceItemsListController controller = loader.getController();
        // The uncached parse lets the editor work on its own copy, and saving uses commitToDB
        // false, so only the template content in memory changes and the cache stays as it was.
        controller.setChoiceItems(listItems(template, false),  //нужно-копировать
                (items, sort) -> {
                    saveItems(template, items, sort, false);
                },
                createChoiceItemsListOptions());

        return loader.getLayout();
    }

    protected abstract ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions();

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate template) {
        // One value per item, with the title as label and the code as a string key, taken from an
        // uncached parse and sorted when sort is on.
        return listItems(template, false).list().stream().map(c -> new DependValue(c.title, String.valueOf(c.code))).collect(Collectors.toList());
    }


    @Override
    public boolean isEditInList(FieldTemplate template) {
        // Bit 1 of the same int that holds bit 8.
        return isExOptionSet(template, 1);
    }


    @Override
    public Node createEditInList(Entry entry, EntryField field) {
        // A menu button without an arrow whose icon is loaded at 32 and shown at 24 by 24.
        MenuButton button = new MenuButton();
        button.setFocusTraversable(false);
        button.setContentDisplay(ContentDisplay.CENTER);
        button.getStyleClass().add("menu-button-without-arrow");

        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
        imageView.setFitHeight(24.0);
        imageView.setFitWidth(24.0);
        button.setGraphic(imageView);

        //создаем список возможных значений
        button.getItems().addAll(createChoiceItemMenuItems(entry, field, button));
        return button;
    }

    protected String getEditInListButtonIconId(EntryField field){
        // Default icon id; subclasses can override it.
        return "field_general_flat:list.png";
    }

    protected abstract List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, MenuButton button);


    /**
     * Values are returned unfiltered when the template has no ChoiceContentDependType dependency.
     * Otherwise only the codes allowed by any such dependency are kept, as a union, in their
     * original order. For codes 1, 2 and 3 with active slave states {"1","3"}, items 1 and 3
     * remain.
     */
    protected Stream<ChoiceItem> filterItemsByDepends(Entry entry, EntryField field, List<ChoiceItem> values){
        boolean haveContentDepends =  false;

        Set<Integer> allowValues = new HashSet<>();
        //смотрим зависимость от мастер полей, при необходимости фильтруем
        FieldDependOptions depends = FieldDependOptions.fromTemplate(field.getTemplate());
        for (FieldDependOptions.FieldDependOptionItem depend : depends.getOptions()) {
            IFieldDependType type = FieldDependOptions.types.get(depend.getTypeCode());
            if (type instanceof ChoiceContentDependType) {
                // The flag is set before the master check, so if every master field is missing the
                // result is empty.
                haveContentDepends = true;

                //TODO работать по мастер uuid

                EntryField masterField = entry.getField(depend.getMasterTemplateIndex());
                if (masterField == null) {
                    continue;
                }
                // The cast needs the master's controller to implement IDependMasterField,
                // otherwise a ClassCastException is thrown.
                Set<String> masterValues = ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField);

                // Slave states are code strings, which is why item codes are compared through
                // String.valueOf.
                Set<String> slaveStates = depend.getActiveSlaveStates(masterValues);

                //разрешенные значения
                values.stream().filter(item -> slaveStates.contains(String.valueOf(item.code)))
                        .forEach(v -> {
                            allowValues.add(v.code);
                        });

            }
        }

        return haveContentDepends? values.stream().filter(v -> allowValues.contains(v.code)): values.stream();
    }

    @Override
    public void saveEditInList(FieldTemplate template, boolean value) {
        // Writes bit 1 in memory only.
        setExOptionValue(template, 1, value);
    }


    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField entryField){
        return FieldTitlePosition.LEFT_CENTER;
    }
}
