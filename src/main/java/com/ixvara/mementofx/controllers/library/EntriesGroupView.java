/*
 * Shows a library's entries as a JavaFX tree grouped by the values of the fields named in the
 * group options. Each entry is a leaf under the path of its values, and a step holding the fork
 * separator places it under several paths. init must run first, because onLoadEntries reads the
 * library, access manager and entries that init stores; onLoadEntries then builds the aggregator
 * and cell factory and rebuilds the tree. pathThree (path key to group item) and entryTree (entry
 * UUID to leaf items) are filled by buildThree and read by removal, refresh, selection and saved
 * expansion state. Selected leaf rows are mirrored into selectedEntries and selectedEntry; group
 * rows never are.
 */
package com.ixvara.mementofx.controllers.library;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.EntriesTreeCell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.apache.commons.lang3.StringUtils;

public class EntriesGroupView implements IEntriesView {

    // separates several group values of one path step; such a step puts the entry into several groups
    public static final String PATH_FORK_KEY = "&fork&";

    private TreeView treeView;
    private ObservableList<Entry> entries;
    private GroupOptions groupOptions;

    /**
     * The key is the group values of a path joined with "_*_", for example "Open_*_High".
     * createPath stores each intermediate prefix and getParents stores the full path, so every
     * group item is here. An entry with no group values maps the key "" to the root.
     */
    private Map<String, TreeItem> pathThree = new HashMap<>();
    /**
     * Holds one leaf per group the entry is placed in, so an entry whose path has a fork step has
     * several items under its UUID.
     */
    private Multimap<String, TreeItem> entryTree = ArrayListMultimap.create();

    /**
     * Filled only from selected items whose value is an Entry; buildThree clears it because the
     * old leaf items are discarded there.
     */
    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    /**
     * Set to the entry of the newest selected item, or null when that item is a group row or
     * nothing is selected.
     */
    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<Entry>();

    private LibraryAccessManager accessManager;
    private AggrBuilder aggrBuilder;
    private LocalLibrary library;

    /**
     * The key is "level_*_value"; it holds the first field met with that value at that level, so
     * GroupComparator can compare group rows through that field's controller.
     */
    private Map<String, EntryField> groupValueFields = new HashMap<>();
    /**
     * Holds one extractor per field, built from the field controller's group builder and the group
     * options for the field's template. It is wrapped in Optional because the cache cannot store
     * null; an empty one makes getEntryPath fall back to the field's string value. The loader
     * reads groupOptions, so it can only run after init.
     */
    private LoadingCache<EntryField, Optional<Function<EntryField, String>>> groupValueExtractors=
        CacheBuilder.newBuilder().build(
            new CacheLoader<EntryField, Optional<Function<EntryField, String>>>() {
                @Override
                public Optional<Function<EntryField, String>> load(EntryField field) throws Exception {
                    final IFieldGroupBuilder groupBuilder = field.getController().getGroupBuilder();
                    Function<EntryField, String> extractor = (groupBuilder != null) ? groupBuilder.createGroupValueExtractor(field.getTemplate(),
                            groupOptions.getFieldsGroupOptions(field.getTemplate())) : null;
                    return Optional.ofNullable(extractor);
                }
            });
    /**
     * Maps a level to the template of the first field met at that level; sortGroupItems takes its
     * sort order and comparator from it.
     */
    private Map<Integer, FieldTemplate> groupFieldTemplates = new HashMap<>();

    /**
     * The root stays hidden but expanded, so the top-level groups show as the first rows; the tree
     * starts invisible until setVisible is called.
     */
    public EntriesGroupView() {
        treeView = new TreeView();
        final TreeItem root = new TreeItem("Entries");
        root.setExpanded(true);
        treeView.setStyle("-fx-background-insets: 0;");
        treeView.setVisible(false);
        treeView.setShowRoot(false);
        treeView.setRoot(root);

        optionSelectionModel();
    }

    private void optionSelectionModel(){
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Follows the newest selected item; with multiple selection this is the last one selected.
        treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && ((TreeItem)newValue).getValue() instanceof Entry) {
                selectedEntry.set(((TreeItem<Entry>) newValue).getValue());
            }else{
                selectedEntry.set(null);
            }
        });

        // Removed items are dropped before added ones are taken in; the contains check keeps an
        // entry once even when several of its leaf items are selected.
        treeView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TreeItem>) c -> {
            while(c.next()){
                c.getRemoved().stream()
                        .filter(o -> o != null && ((TreeItem) o).getValue() instanceof Entry)
                        .forEach(o -> {
                    Entry e = (Entry) ((TreeItem) o).getValue();
                    selectedEntries.remove(e);
                });

                // The added items are read only when the change's bounds fit inside the current
                // list.
                if ((c.getFrom() >= 0) && (c.getTo() <= c.getList().size())) {
                    c.getAddedSubList().stream()
                            .filter(o -> o != null && ((TreeItem) o).getValue() instanceof Entry)
                            .forEach(o -> {
                        Entry e = (Entry) ((TreeItem) o).getValue();
                        if (!selectedEntries.contains(e)) selectedEntries.add(e);
                    });
                }
            }
        });
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.library = library;
        this.entries = entries;
        this.groupOptions = library.getGroupOptions();

        // Only removals are followed: leaves of removed entries are taken out at once, while
        // entries added to the list show up only when buildThree next runs.
        this.entries.addListener((ListChangeListener<Entry>) c -> {while(c.next()) c.getRemoved().forEach(this::removeFromTree);});

        this.accessManager = accessManager;
        // A double click opens the editor only when an entry row, not a group row, is selected and
        // the user may edit.
        treeView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get()){
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });
        return treeView;
    }

    /**
     * For each leaf of the entry, removes it, removes its group when that group is left empty,
     * then recomputes the aggregation of each ancestor below the root. Only the leaf's own group
     * is pruned: with A > B > e, removing e removes B from A and then recalculates A.
     */
    private void removeFromTree(Entry e){
        entryTree.get(e.getUUID()).forEach(treeItem -> {
            TreeItem parent = treeItem.getParent();
            parent.getChildren().remove(treeItem);

            if ((parent.getChildren().size() == 0) && (parent != treeView.getRoot())){
                TreeItem parentParent = parent.getParent();
                parentParent.getChildren().remove(parent);
                parent = parentParent;
            }

            // calcAggr recalculates the whole subtree from parent, and the loop repeats that for
            // each ancestor up to the root.
            while(parent != treeView.getRoot()){
                calcAggr(aggrBuilder, parent);
                parent = parent.getParent();
            }
        });

        // Drops the UUID's mapping once its items are gone.
        entryTree.removeAll(e.getUUID());
    }

    /**
     * Rebuilds from scratch: clears the tree and every map, then places a new leaf for each entry
     * under each of its parents. Sorting must follow placement, because getEntryPath fills
     * groupFieldTemplates and groupValueFields, which the comparators read.
     */
    private void buildThree(Map<String, FieldTemplate> fields){
        treeView.getRoot().getChildren().clear();
        pathThree.clear();
        entryTree.clear();

        // The selections refer to the discarded leaf items, so they are reset too.
        selectedEntries.clear();
        groupValueFields.clear();
        groupFieldTemplates.clear();
        groupValueExtractors.cleanUp();
        selectedEntry.set(null);

        for (Entry e : entries) {
            for (TreeItem parent : getParents(treeView.getRoot(), getEntryPath(e))) {
                final TreeItem<Entry> treeItem = new TreeItem<Entry>(e);
                parent.getChildren().add(treeItem);
                entryTree.put(e.getUUID(), treeItem);
            }
        }

        sortGroupItems(treeView.getRoot(), 0);
        calcAggr();
    }

    /**
     * Sorts the children of one group level, then recurses into child groups while the next level
     * is below the number of group fields. For example, with group fields [status, priority],
     * level 0 orders the status groups and level 1 orders the priority groups under each;
     * recursion stops there since 2 is not greater than 2. With no sort order set, 1 is used,
     * which GroupComparator keeps ascending.
     */
    private void sortGroupItems(TreeItem root, int level){
        FieldTemplate groupFieldTemplate = groupFieldTemplates.get(level);
        SortOptions sortOptions = library.getSortOptions();

        Integer sortOrder = groupFieldTemplate != null ? sortOptions.getSortOrder(groupFieldTemplate) : null;
        if (sortOrder == null){
            sortOrder = 1;
        }

        // GroupComparator is used only when the level's template controller reports itself sorted;
        // otherwise items are ordered by their string form.
        final Comparator groupComparator =
                (groupFieldTemplate != null && groupFieldTemplate.getController().isSorted()) ?
                new GroupComparator(level, sortOrder)
                : Comparator.comparing(Object::toString);

        root.getChildren().sort(groupComparator);
        root.getChildren().forEach(o -> {
            final int nextLevel = level + 1;
            // Leaves have no children, so only group items are descended into.
            if (((TreeItem) o).getChildren().size() > 0 && groupOptions.getFields().size() > nextLevel) {
                sortGroupItems((TreeItem) o, nextLevel);
            }
        });
    }

    private void calcAggr(){
        calcAggr(aggrBuilder, treeView.getRoot());
    }

    /**
     * Every non-root item with children is a group item, so the cast holds. Each group gets
     * aggregations over all entries beneath it, at any depth, while leaves are skipped because
     * they have no children.
     */
    private void calcAggr(AggrBuilder aggrBuilder, TreeItem root){
        if (root != treeView.getRoot()){
            List<Entry> groupEntries = listEntriesByGroup(root);
            ((GroupValueItem)root.getValue()).aggregation = aggrBuilder.calc(groupEntries);
        }

        root.getChildren().forEach(o -> {
            if (((TreeItem)o).getChildren().size() > 0)
                calcAggr(aggrBuilder, (TreeItem) o);
        });
    }

    /**
     * Works depth-first: an entry row adds itself, and a group row adds its descendants' entries.
     */
    private List<Entry> listEntriesByGroup(TreeItem group){
        List<Entry> result = new ArrayList<>();
        group.getChildren().forEach(o -> {
            Object value = ((TreeItem)o).getValue();
            if (value instanceof Entry) result.add((Entry) value);
            else result.addAll(listEntriesByGroup((TreeItem) o));
        });
        return result;
    }

    /**
     * For example, path ["a&fork&b", "x"] unboxes to ["a","x"] and ["b","x"], giving keys "a_*_x"
     * and "b_*_x" and two parents, so the entry gets two leaves. Existing groups are reused from
     * pathThree, and missing ones are made by createPath.
     */
    private List<TreeItem> getParents(TreeItem root, List<String>path){
        List<List<String>> unboxedPaths = unboxPath(path, 0);

        final List<TreeItem> parents = new ArrayList<>();
        for (List<String> unboxedPath : unboxedPaths) {
            // Uses the same separator as getPathKey, so the keys from getParents and createPath
            // match.
            final String key = StringUtils.join(unboxedPath, "_*_");
            TreeItem parent = pathThree.get(key);
            if (parent == null) {
                parent = createPath(root, unboxedPath);
                pathThree.put(key, parent);
            }
            parents.add(parent);
        }
        return parents;
    }

    /**
     * Expands fork steps into every combination. For example, ["a&fork&b", "x"] gives [["a","x"],
     * ["b","x"]]. The loop returns after the first fork step, because the recursion already
     * handles the steps after it. A path without forks comes back as a single-element
     * list.
     */
    private List<List<String>> unboxPath(List<String> path, int level){
        List<List<String>> result = new ArrayList<>();

        for (int i = 0; i < path.size(); i++) {
            String step = path.get(i);
            // split takes a regular expression, but the separator holds no special characters, so
            // it splits on the literal text.
            if (step.contains(PATH_FORK_KEY)){
                for (String stepPart : step.split(PATH_FORK_KEY)) {
                    List<String> modifiedPath = new ArrayList<>(path);
                    modifiedPath.set(i, stepPart);
                    result.addAll(unboxPath(modifiedPath, level + 1));
                }

                return result;
            }
        }

        return result.isEmpty() ? Collections.singletonList(path) : result;
    }

    private String getPathKey(List<String>path){
        return path.stream().collect(Collectors.joining("_*_"));
    }

    /**
     * Walks the path one prefix at a time, reusing a stored group for a prefix or creating a new
     * GroupValueItem under the current item. Returns the item for the last step, or root itself
     * for an empty path.
     */
    private TreeItem createPath(TreeItem root, List<String> path){
        TreeItem groupItem = null;
        List<String> curPath = new ArrayList<>(path.size());
        for (String p : path) {
            curPath.add(p);
            String curPathKey = getPathKey(curPath);
            groupItem = pathThree.get(curPathKey);
            if (groupItem != null){
                root = groupItem;
            }else{
                groupItem = new TreeItem<>(new GroupValueItem(p));
                root.getChildren().add(groupItem);
                root = groupItem;

                // The full path's key is stored by getParents after this returns.
                if (curPath.size() < path.size()){
                    pathThree.put(curPathKey, groupItem);
                }
            }
        }

        return (groupItem != null)? groupItem : root;
    }

    /**
     * Builds one step per group field the entry has, in group-option order. Missing fields are
     * skipped without a step, so levels count only the fields present: an entry lacking the first
     * group field puts its second field's value at level 0. Values are trimmed, and null becomes
     * "".
     */
    private List<String> getEntryPath(Entry e) {
        List<String> path = new ArrayList<>();
        int level = 0;
        for (String uuid : groupOptions.getFields()) {
            EntryField field = e.getField(uuid);
            if (field == null) continue;

            Optional<Function<EntryField, String>> valueExtractor = groupValueExtractors.getUnchecked(field);
            String value = StringUtils.trimToEmpty(valueExtractor.isPresent() ? valueExtractor.get().apply(field) : field.getStringValue());
            // The first field met for a level and value is kept; later entries with the same value
            // do not replace it.
            if (!groupValueFields.containsKey(level + "_*_" + value)){
                groupValueFields.put(level + "_*_" + value, field);
            }

            if (!groupFieldTemplates.containsKey(level)){
                groupFieldTemplates.put(level, field.getTemplate());
            }

            level++;
            path.add(value);
        }

        return path;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields,
                              ObservableList<EntryCommentModel3> comments) {
        // Aggregations cover only the fields returned by accessManager.visibleFields.
        aggrBuilder = new AggrBuilder(accessManager.visibleFields(fields.values(), true));
        // The options below are computed each time a cell is created, from the first entry in the
        // list. Dragging is enabled only for manual sort order when canEditAny is true.
        treeView.setCellFactory(param -> new EntriesTreeCell(contextMenu,
                entry -> favorites.contains(entry.getUUID()),
                entry -> ModelUtils.countEntryComments(entry, comments),
                new EntriesListCellView.VisibleOptions()
                        .setEditableFields(getEditableFields())
                        .setThumb(isHaveListThumb())
                        .setColor(isHaveListColor())
                        .setDraggable(library.getSortOptions().isSortManually() && accessManager.canEditAny().get())
        ).setMoveListener(this::onMoveEntry));

        // Runs last, so the cell factory and aggregator exist before the tree is filled and
        // aggregated.
        buildThree(fields);
    }

    /**
     * Moves the entry to the index of the entry whose UUID is toId and posts the change; does
     * nothing if either is not in the list. For example, moving index 4 onto the entry at index 1
     * removes index 4 and inserts at 1.
     */
    private void onMoveEntry(Entry entry, String toId) {
        int toIndex = IntStream.range(0, entries.size())
                .filter(i -> toId.equals(entries.get(i).getUUID()))
                .findFirst().orElse(-1);

        int fromIndex = entries.indexOf(entry);

        if (toIndex != -1 && fromIndex != -1){
            // The entry's leaves are detached from entryTree during the move, so the removal
            // listener set in init finds nothing and leaves the tree as it is; they are put back
            // right after.
            final Collection<TreeItem> treeItems = entryTree.removeAll(entry.getUUID());
            entries.remove(fromIndex);
            entries.add(toIndex, entry);
            entryTree.putAll(entry.getUUID(), treeItems);

            MementoApp.postEvent(new ChangeEntryOrderEvent(entry, fromIndex, toIndex));
        }
    }

    /**
     * With no entries, no fields are editable and thumbnails and colors are off; otherwise the
     * first entry decides for all rows.
     */
    private List<Integer> getEditableFields() {
        return entries.size() > 0 ? entries.get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    private boolean isHaveListThumb(){
        return (entries.size() > 0) && entries.get(0).isHaveThumb();
    }

    private boolean isHaveListColor(){
        return (entries.size() > 0) && entries.get(0).isHaveColor();
    }

    @Override
    public void refresh() {
        // Redraws only the rows of selected entries.
        for (Entry e : selectedEntries) {
            refresh(e);
        }
    }

    @Override
    public void refresh(Entry entry) {
        // Setting null first makes the value really change, since setting the same object fires no
        // change; each row showing the entry then redraws.
        final Collection<TreeItem> treeItems = entryTree.get(entry.getUUID());
        treeItems.forEach(i -> {
            i.setValue(null);
            i.setValue(entry);

        });
    }

    @Override
    public void select(int index, String entryUUID) {
        // The index is not used: the entry is found by UUID, and if it has several leaves only the
        // first is selected.
        final Collection<TreeItem> treeItems = entryTree.get(entryUUID);
        treeItems.stream().findFirst().ifPresent(treeItem -> {
            treeView.getSelectionModel().select(treeItem);
            treeView.getFocusModel().focus(treeView.getSelectionModel().getSelectedIndex());
            treeView.scrollTo(treeView.getSelectionModel().getSelectedIndex());
            // Expands every ancestor of the selected leaf, root included.
            expandAll(treeItem);
        });
    }

    @Override
    public void clearSelection() {
        treeView.getSelectionModel().clearSelection();
    }

    private void expandAll(TreeItem treeItem){
        while(treeItem.getParent() != null){
            treeItem.getParent().setExpanded(true);
            treeItem = treeItem.getParent();
        }
    }

    @Override
    public void selectAll() {
        treeView.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return treeView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    /**
     * Saves the path keys of expanded groups; the keys survive a rebuild while the items do not,
     * so onRestoreState can match them in the new tree.
     */
    @Override
    public Object onSaveState() {
        return pathThree.entrySet()
                .stream()
                .filter(e -> e.getValue().isExpanded())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Override
    public void onRestoreState(Object s) {
        // Expects the set made by onSaveState; it only expands matching groups and never collapses
        // others.
        final Set<String> expandedGroups = (Set<String>) s;
        pathThree.entrySet()
                .stream()
                .filter(e -> expandedGroups.contains(e.getKey()))
                .forEach(e -> e.getValue().setExpanded(true));
    }

    @Override
    public void setVisible(boolean visible) {
        treeView.setVisible(visible);
    }

    /**
     * Value of a group row; toString gives the group value, which GroupComparator uses to build
     * its lookup key.
     */
    public static class GroupValueItem{
        public String value;

        public GroupValueItem(String value) {
            this.value = value;
        }

        /**
         * Filled by calcAggr with the aggregation builder's results for the group's entries.
         */
        public List<String> aggregation = new ArrayList<>();

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Orders group rows at one level through the field recorded for each group's value. A group
     * with no recorded field sorts before one with a field, and two without compare equal. Sort
     * order 2 reverses the result, which puts them last.
     */
    private class GroupComparator implements Comparator<TreeItem>{
        private int level;
        private int sortOrder;

        public GroupComparator(int level, int sortOrder) {
            this.level = level;
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(TreeItem o1, TreeItem o2) {
            EntryField field1 = groupValueFields.get(level+"_*_"+o1.getValue());
            EntryField field2 = groupValueFields.get(level+"_*_"+o2.getValue());

            int c = (field1 == field2) ? 0 : ((field1 == null)?-1 : (field2 == null ? 1: field1.getTemplate().getController().compare(field1, field2)));
            // sort order 2 means descending
            return (sortOrder == 2) ? -c : c;
        }
    }
}
