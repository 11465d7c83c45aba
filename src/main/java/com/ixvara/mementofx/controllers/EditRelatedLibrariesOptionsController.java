/*
 * Table for the related libraries of one library. Each row has a page choice and checkboxes for
 * showing the relation and the aggregation. Every change is written straight into the EntryPages
 * object passed to init, so the caller sees the edits in that same object. Each cell value factory
 * call makes a new property with its own listener that applies the edit.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.VBox;

public class EditRelatedLibrariesOptionsController extends VBox {

    public TableView<LocalLibrary> relatedLibrariesTable;
    public TableColumn<LocalLibrary,String> libraryColumn;
    public TableColumn<LocalLibrary, EntryPages.EntryPage> pageColumn;
    public TableColumn<LocalLibrary,Boolean> relationVisible;
    public TableColumn<LocalLibrary,Boolean> aggregationVisible;

    public void init(final EntryPages pages, List<LocalLibrary> relatedLibraries) {

        libraryColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getTitle()));
        // Picking a different page moves the library from the old page to the new one. Its
        // hidden-relation and hidden-aggregation flags move along with it.
        pageColumn.setCellValueFactory(param -> {
            // Starts at the library's current page, so the listener's oldValue is the page it is
            // leaving.
            SimpleObjectProperty<EntryPages.EntryPage> page = new SimpleObjectProperty<>(pages.getPageForMasterLibrary(param
                    .getValue().getUuid()));
            page.addListener((observable, oldValue, newValue) -> {
                oldValue.removeMasterLibrary(param.getValue().getUuid());
                newValue.addMasterLibrary(param.getValue().getUuid());
                //save invisible options
                if (oldValue._invisibleMasterLibraries.remove(param.getValue().getUuid())) {
                    newValue._invisibleMasterLibraries.add(param.getValue().getUuid());
                }
                if (oldValue._hideAggrMasterLibraries.remove(param.getValue().getUuid())) {
                    newValue._hideAggrMasterLibraries.add(param.getValue().getUuid());
                }
            });
            return page;
        });
        // The choices are a copy of pages.getPages() taken at init; pages added later do not
        // appear.
        pageColumn.setCellFactory(ComboBoxTableCell.<LocalLibrary, EntryPages.EntryPage>forTableColumn(TextUtils.creteStringConverter(
                EntryPages.EntryPage::getTitle), FXCollections.observableArrayList(pages.getPages())));

        relationVisible.setCellValueFactory(param -> {
            final LocalLibrary library = param.getValue();
            final EntryPages.EntryPage page = pages.getPageForMasterLibrary(library.getUuid());
            // Checked means the uuid is not in the page's invisible set.
            SimpleBooleanProperty visible = new SimpleBooleanProperty(!page._invisibleMasterLibraries.
                    contains(param.getValue().getUuid()));
            visible.addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    // The page is looked up again when the box changes rather than using the
                    // captured one, so after a page move the flag lands on the library's current
                    // page.
                    pages.getPageForMasterLibrary(library.getUuid())._invisibleMasterLibraries.remove(library.getUuid());
                } else {
                    pages.getPageForMasterLibrary(library.getUuid())._invisibleMasterLibraries.add(library.getUuid());
                }
            });
            return visible;
        });
        relationVisible.setCellFactory(CheckBoxTableCell.forTableColumn(relationVisible));


        aggregationVisible.setCellValueFactory(param -> {
            final LocalLibrary library = param.getValue();
            final EntryPages.EntryPage page = pages.getPageForMasterLibrary(library.getUuid());
            // Same pattern as the relation column, using the hidden-aggregation set: checked means
            // not hidden.
            SimpleBooleanProperty visible = new SimpleBooleanProperty(!page._hideAggrMasterLibraries.
                    contains(param.getValue().getUuid()));
            visible.addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    pages.getPageForMasterLibrary(library.getUuid())._hideAggrMasterLibraries.remove(library.getUuid());
                } else {
                    pages.getPageForMasterLibrary(library.getUuid())._hideAggrMasterLibraries.add(library.getUuid());
                }
            });
            return visible;
        });
        aggregationVisible.setCellFactory(CheckBoxTableCell.forTableColumn(aggregationVisible));

        relatedLibrariesTable.setItems(FXCollections.observableArrayList(relatedLibraries));
    }
}
