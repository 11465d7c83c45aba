/*
 * Configures a card-style report template by filling property sheets that edit the template's bean
 * properties. This happens on top of the page, title and field-selection setup done by the base
 * class init. Outgoing link fields whose target library exists and is readable go into one sheet,
 * and the supplied master link templates go into another. Each of those entries is a single-choice
 * item listing "default", then optionally "none" or "names", then the target library's stored
 * table report templates. Picking an entry writes the chosen template id into the template's
 * linked-templates map, keyed by the link field's uuid. The links tab is removed when neither
 * sheet gets an entry, and the page-title sheet is hidden when the library's entry pages form a
 * single page.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.CardReportTemplate;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class SimpleReportCardConfigController extends SimpleReportConfigControllerBase {
    public PropertySheet fieldTitleProperties;
    public PropertySheet fieldValueProperties;
    public PropertySheet pageTitleProperties;
    public SimplePropertySheet linksToProperties;
    public SimplePropertySheet linksFromProperties;
    public Label linksToLabel;
    public Label linksFromLabel;
    public Separator linksFromSeparator;
    public Tab linksTab;
    public TabPane tabs;

    public Label pageTitlePropertiesTitle;

    /**
     * Bit flags tested with & in getLinkTemplatesAllowValues. Because 1 and 2 are distinct bits, a
     * value of 3 would add both extra choices.
     */
    private static final int NONE_ITEM = 1;
    private static final int NAMES_ITEM = 2;

    /**
     * The base init runs first, then the card-specific sheets, then the two link sheets. Each
     * master link template is shown under the library found through its own getLibUUID(), and only
     * these incoming links are offered the "none" choice.
     */
    public void init(LocalLibrary library, CardReportTemplate reportListItem, List<FieldTemplate> masterLinkTemplates) {
        super.init(library, reportListItem);

        initCommonFieldsProperties(reportListItem);
        initPagesTitleProperties(library, reportListItem);


        // While its sheet is empty, each label is hidden and takes no layout space. The bindings
        // keep following the item lists, so the additions below make the labels appear. The
        // separator follows only the "to" label's visibility, and it stays managed even when
        // hidden.
        linksToLabel.visibleProperty().bind(Bindings.isNotEmpty(linksToProperties.getItems()));
        linksToLabel.managedProperty().bind(linksToLabel.visibleProperty());
        linksFromLabel.visibleProperty().bind(Bindings.isNotEmpty(linksFromProperties.getItems()));
        linksFromLabel.managedProperty().bind(linksFromLabel.visibleProperty());
        linksFromSeparator.visibleProperty().bind(linksToLabel.visibleProperty());

        linksFromProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        linksToProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // Every field of this library with a link controller is checked; links to a library that
        // is missing or not readable are left out. Titles are cut to 16 characters by abbreviate,
        // e.g. "Supplier contact name" becomes "Supplier cont...". Outgoing links get the "names"
        // choice.
        ModelUtils.getFields(library.getUuid()).stream().filter(t -> t.getController() instanceof LinkToEntryFieldController).forEach(t -> {
            LocalLibrary slaveLibrary = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(t));
            if(slaveLibrary != null && new LibraryAccessManager(slaveLibrary).canRead().get()) {
                linksToProperties.getItems().add(createLinkReportTemplateProperty(reportListItem, StringUtils.abbreviate(t.getTitle(), 16) + " > " + StringUtils.abbreviate(slaveLibrary.getTitle(),16), t, slaveLibrary, NAMES_ITEM));
            }
        });

        masterLinkTemplates.forEach(t -> {
            LocalLibrary masterLibrary = Database.DB.libraries().get(t.getLibUUID());
            // The label reads "library / field", the reverse of the "field > library" form used
            // for outgoing links.
            linksFromProperties.getItems().add(createLinkReportTemplateProperty(reportListItem, StringUtils.abbreviate(masterLibrary.getTitle(),16) + " / " + StringUtils.abbreviate(t.getTitle(), 16), t, masterLibrary, NONE_ITEM));
        });

        // The tab is dropped only when both lists ended up empty, so a single readable link in
        // either direction keeps it.
        if(linksFromProperties.getItems().isEmpty() && linksToProperties.getItems().isEmpty()){
            tabs.getTabs().remove(linksTab);
        }
    }

    /**
     * Each createBeanProperty call ties a sheet item to a template property given by its name
     * string. Label styling goes to one sheet; value styling and the empty-field display option go
     * to the other.
     */
    private void initCommonFieldsProperties(CardReportTemplate reportListItem) {
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "fieldLabelFont", CommonStrings.getString("report.property.font")));
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "fieldLabelColor", CommonStrings.getString("report.property.color")));
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "fieldTitlePosition", CommonStrings.getString("report.property.field.title.position")));

        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "fieldValueFont", CommonStrings.getString("report.property.font")));
        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "fieldValueColor", CommonStrings.getString("report.property.color")));
        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
            "displayEmptyFields", CommonStrings.getString("report.property.field.display.empty")));
    }

    private void initPagesTitleProperties(LocalLibrary library, CardReportTemplate reportListItem) {
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pageLabelFont", CommonStrings.getString("report.property.font")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pageLabelColor", CommonStrings.getString("report.property.color")));

        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pageTitleAlignment", CommonStrings.getString("report.property.horizontalAlignment")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pageTitleUnderline", CommonStrings.getString("report.property.page.underline")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pagePosition", CommonStrings.getString("report.property.page.position")));

        // Checked once, from the entry-pages JSON in the library options. The heading shares the
        // sheet's visibility, and managed follows visible so the hidden pair leaves no gap.
        pageTitleProperties.setVisible(!EntryPages.fromJson(library.getOptions().mEntryPages).isSinglePage());
        pageTitlePropertiesTitle.setVisible(pageTitleProperties.isVisible());
        pageTitleProperties.setManaged(pageTitleProperties.isVisible());
        pageTitlePropertiesTitle.setManaged(pageTitleProperties.isVisible());
    }

    /**
     * Builds one link choice. The stored id is looked up by the link field's uuid, with "default"
     * used when no id is stored. If the stored id is not in the list, for example because that
     * report template no longer exists, the first element is selected instead. That first element
     * is always "default", because getLinkTemplatesAllowValues adds it first. The saver writes
     * each new choice back into the map under the same uuid.
     */
    @NotNull
    private RelationDisplayPropertyItem createLinkReportTemplateProperty(CardReportTemplate reportListItem, String propertyTitle, FieldTemplate t, LocalLibrary slaveLibrary, int extraItems) {
        List<ReportTemplatesStorage.ReportTemplateRef> templateRefs = getLinkTemplatesAllowValues(slaveLibrary, extraItems);
        String selectedRefId = MapUtils.getString(reportListItem.getLinkedReportTemplates(), t.getUuid(), "default");
        ReportTemplatesStorage.ReportTemplateRef selectedRef = templateRefs.stream().filter(r -> r.getId().equals(selectedRefId)).findFirst().orElse(templateRefs.get(0));
        return new RelationDisplayPropertyItem(propertyTitle, selectedRef, r -> {
            reportListItem.getLinkedReportTemplates().put(t.getUuid(), r.getId());
        }, templateRefs);
    }

    /**
     * Builds the list in this order: "default", then "none" if its flag is set, then "names" if
     * its flag is set, then only the TableReportTemplate refs stored for the given library. For
     * example, extraItems = NAMES_ITEM (2) gives 2&1 = 0, so "none" is skipped, and 2&2 = 2, so
     * "names" is added. The result is default, names, then the tables.
     */
    private List<ReportTemplatesStorage.ReportTemplateRef> getLinkTemplatesAllowValues(LocalLibrary forLibrary, int extraItems) {
        List<ReportTemplatesStorage.ReportTemplateRef> refs = new ArrayList<>();
        refs.add(new ReportTemplatesStorage.ReportTemplateRef("default", CommonStrings.getString("report.links.template.default"), String.class));
        if((extraItems & NONE_ITEM) != 0){
            refs.add(new ReportTemplatesStorage.ReportTemplateRef("none", CommonStrings.getString("none"), String.class));
        }
        if((extraItems & NAMES_ITEM) != 0){
            refs.add(new ReportTemplatesStorage.ReportTemplateRef("names", CommonStrings.getString("report.links.template.names"), String.class));
        }
        new ReportTemplatesStorage(forLibrary.getUuid()).loadRefs().stream().filter(r-> r.getReportClass().equals(TableReportTemplate.class)).forEach(refs::add);
        return refs;
    }

    /**
     * A single-choice property item over template refs that shows each ref through
     * TitledObjectStringConverter. getName returns the display title passed in. The constructor is
     * private, so only the enclosing controller creates these items.
     */
    public static class RelationDisplayPropertyItem extends SingleChoiceFieldPropertyItem<ReportTemplatesStorage.ReportTemplateRef> {
        private String relationName;

        private RelationDisplayPropertyItem(String name, ReportTemplatesStorage.ReportTemplateRef value, Consumer<ReportTemplatesStorage.ReportTemplateRef> saver, Collection<ReportTemplatesStorage.ReportTemplateRef> allowValues) {
            super(name, ReportTemplatesStorage.ReportTemplateRef.class, value, saver, FXCollections.observableArrayList(allowValues), new TitledObjectStringConverter<>());
            this.relationName = name;
        }

        @Override
        public String getName() {
            return relationName;
        }
    }
}
