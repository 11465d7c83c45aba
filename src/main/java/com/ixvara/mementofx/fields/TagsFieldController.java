/*
 * Stores a tags field as one string of tags separated by single spaces, and converts it for card
 * editing, card viewing, table columns, scripts and import. getTags splits the stored string, and
 * both the card editor and table edit commits join tag lists back with the same space before
 * saving. Tags already used by every entry of the template feed autocompletion. Clicking a tag in
 * a card or a table cell posts a quick filter event that narrows the library to entries having
 * that tag.
 */
package com.ixvara.mementofx.fields;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.TagsFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.ui.controls.TagsInput;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.TagsTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class TagsFieldController extends StringFieldController implements IMultipleValuesFieldType {

    /**
     * Every split and join in this class uses this single space, so a tag cannot itself contain a
     * space without becoming two tags.
     */
    private static final String TAGS_DELIMITER = " ";

    @Override
    public String getTitle() {
        return "field.type.tags";
    }

    @Override
    public String getCode() {
        return "ft_tags";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }

    public List<String> getTags(EntryField field) {
        // For an empty value this returns a new mutable list; otherwise it returns a fixed-size
        // list backed by the split array, so callers must copy before adding or removing. For
        // example, "red  blue" splits into "red", "", "blue", because String.split keeps inner
        // empty strings but drops trailing ones.
        String str = getStringValue(field);
        return CommonUtils.isEmpty(str) ? new ArrayList<>() : Arrays.asList(str.split(TAGS_DELIMITER));
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        TagsInput tagsInput = new TagsInput();
        tagsInput.setHint(field.getTemplate().getHint());
        tagsInput.setSuggestionProvider(createTagsSuggestionProvider(field, tagsInput));
        // The tags are copied into the input's own list, so editing never touches the fixed-size
        // list that getTags returns.
        tagsInput.getTags().addAll(getTags(field));
        // The wrap length follows the current width, so tags flow onto new lines when the input is
        // resized.
        tagsInput.prefWrapLengthProperty().bind(tagsInput.widthProperty());
        setEditWidth(field, tagsInput);
        return tagsInput;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validator) {
        // The field counts as valid only while the tag list holds at least one tag.
        validator.bind(Bindings.isNotEmpty(((TagsInput)node).getTags()));
        return true;
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        TagsInput tagInput = (TagsInput)node;
        // Clearing first means a null value leaves the input empty instead of keeping the previous
        // tags.
        tagInput.getTags().clear();
        if(value == null){
            return;
        }
        // Incoming values split on spaces, commas or periods, with empty pieces dropped, so "a,
        // b.c" gives a, b and c; this is looser than the stored format, which splits only on
        // spaces.
        List<String> tags = Splitter.on(CharMatcher.anyOf(" ,.")).omitEmptyStrings().splitToList(Objects.toString(value));
        tagInput.getTags().addAll(tags);
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Tags run horizontally and wrap, with 5 pixels of horizontal and vertical gap.
        FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5,5);
        getTags(field).forEach(tag-> flowPane.getChildren().add(new TagView(field,tag)));
        return flowPane;
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        return getTags(field);
    }

    /**
     * Each tag is shown as a button that tab navigation skips; pressing it applies a filter for
     * that tag to the field's library.
     */
    private static class TagView extends Button{
        public TagView(EntryField field, String tag) {
            setText(tag);
            setFocusTraversable(false);
            setOnAction(event -> MementoApp.postEvent(new SetLibraryQuickFilterEvent(createTagFilter(field, tag),field.getLibUUID())));
        }
    }

    private static LibraryFilter createTagFilter(EntryField field, String tag) {
        // The filter is an AND group with one rule that matches the tag on this field's template,
        // titled "#" plus the tag, with a freshly generated id.
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND);
        group.getChilds().add(new LibraryFilter.FilterItem(field.getTemplate().getUuid(), new TagsFieldFilter.LibraryFilterTagsRule().addTag(tag)));
        return new LibraryFilter(MyUUIDGenerator.generate(),"#"+tag, group);
    }

    private Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> createTagsSuggestionProvider(EntryField field, TagsInput tagsInput) {
        // Candidates are all tags used in the template, and the input's live tag list is passed as
        // an exclusion, so tags already added are not suggested again.
        return new AutoCompletionSuggestionProvider(getExistsTags(field.getTemplate())).setExclude(tagsInput.getTags());
    }

    /**
     * Used by table cells, where all tags are typed as one line of text rather than as separate
     * tags.
     */
    private static class TagsCellSuggestionProvider extends AutoCompletionSuggestionProvider{
        public TagsCellSuggestionProvider(Collection<String> values) {
            super(values);
        }

        // Suggests only for the last word typed; a trailing delimiter starts a new, empty word
        @Override
        protected String getInputText(AutoCompletionBinding.ISuggestionRequest param) {
            // The trailing check is needed because split drops trailing empty strings, so "red "
            // would otherwise yield "red" and keep suggesting it.
            if(param.getUserText().length() > 0 && param.getUserText().endsWith(TAGS_DELIMITER)){
                return "";
            }
            // For example, "red bl" splits into "red" and "bl", and "bl" is what suggestions are
            // matched against.
            String[] words = param.getUserText().split(TAGS_DELIMITER);
            return words.length > 0 ? words[words.length-1].trim() : "";
        }
    }

    @NotNull
    public Set<String> getExistsTags(FieldTemplate template) {
        Set<String> tags = new HashSet<>();
        // Empty values are skipped, and the set keeps each tag once however many entries use it.
        for(String str : ModelUtils.listStringContentByTemplate(template)){
           if(StringUtils.isEmpty(str)){
               continue;
           }
           for(String tag : str.split(TAGS_DELIMITER)){
               tags.add(tag);
           }
        }
        return tags;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        ((TagsInput)node).getTags().addListener((ListChangeListener<String>) c -> {
            // The callback fires on any change to the tag list, whether a tag is added, removed or
            // replaced.
            callback.call(field);
        });
    }

    @Override
    public Control getControlForValidationDecorator(Node node) {
        // Validation decorations attach to the text field inside the tags input.
        return ((TagsInput)node).getInputTextField();
    }

    @Override
    protected String getCardEditText(Node node) {
        TagsInput tagsInput = (TagsInput)node;
        // Joining with the single space is the inverse of getTags, so the saved string splits back
        // into the same tags.
        return (tagsInput.getTags().stream().collect(Collectors.joining(TAGS_DELIMITER)));
    }

    @Override
    public IFieldFilter getFilter() {
        return new TagsFieldFilter();
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts receive the list of tags rather than the raw space-separated string.
        return new ScriptableList(scope, getTags(field));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser(){
            @Override
            public String javaScriptObjectToString(Object result) {
                // A script result that ScriptUtils turns into a list is saved as its items joined
                // by a space; any other result falls back to the plain string conversion.
                final List<Object> list = ScriptUtils.toList(result);
                if (list != null)
                    return list.stream().map(Object::toString).collect(Collectors.joining(TAGS_DELIMITER));
                else
                    return super.javaScriptObjectToString(result);
            }
        };
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // The suggestion set is collected once when the column is built and shared by all its
        // cells, so tags added afterwards are not offered until the column is created again.
        TagsCellSuggestionProvider suggestionsProvider = new TagsCellSuggestionProvider(getExistsTags(field));
        FieldTableColumn<List<String>> column = new FieldTableColumn(field);
        // Each row's cell value is the tag list of that entry's field for this template.
        column.setCellValueFactory(param-> new SimpleObjectProperty<List<String>>(getTags(param.getValue().getField(field.getUuid()))));
        // Clicking a tag's text in a cell posts the same quick filter as a card tag button, built
        // from that row's entry field.
        column.setCellFactory(col -> new TagsTableCell<Entry>((entry,  text, anchor) ->
                MementoApp.postEvent(new SetLibraryQuickFilterEvent(createTagFilter(entry.getField(field.getUuid()), text), field.getLibUUID())),
                 cell ->  null, suggestionsProvider));
        // The committed tag list is joined with a space and written into the entry's content
        // through the shared table edit handler.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v,inst) -> setTextToContent(inst, String.join(TAGS_DELIMITER, v))));
        return column;
    }
}
