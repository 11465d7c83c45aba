/*
 * Connects a text field to autocompletion over autofill products: the suggestion provider supplies
 * products, the converter maps each to its title for the field, and a custom popup skin renders
 * every row through an FXML cell. Whether the icon column shows is decided per cell from the
 * source and the current list, so rows stay aligned.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.controllers.SourceProductListCellController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Collection;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Completion of an autofill field: suggestions are the source's products, each shown with its
 * thumbnail, title and hint; choosing one writes its title into the field.
 */
public class AutofillCompletionTextBinding extends AutoCompletionTextBinding2<SourceProduct> {
    /**
     * Pixel size requested for the source's fallback product icon.
     */
    private static final int THUMB_SIZE = 48;

    private final DesktopAutoFillSourceBase source;

    public AutofillCompletionTextBinding(TextField textField, DesktopAutoFillSourceBase source,
                                         DesktopAutoFillSourceBase.SourceExecutionContext executionContext,
                                         String queryFormat) {
        // Builds the default provider from the source, execution context and query format, then
        // defers to the other constructor.
        this(textField, source, new AutofillSuggestionProvider(source, executionContext, queryFormat));
    }

    public AutofillCompletionTextBinding(TextField textField, DesktopAutoFillSourceBase source,
                                         Callback<AutoCompletionBinding.ISuggestionRequest, Collection<SourceProduct>> suggestionProvider) {
        // The converter maps a product to its title; that title is the text put into the field on
        // selection.
        super(textField, suggestionProvider, TextUtils.creteStringConverter(SourceProduct::getTitle));
        this.source = source;
        // Replacing the popup skin makes every suggestion row a SourceProductListCell instead of
        // plain text.
        getAutoCompletionPopup().setSkin(new AutoCompletePopupSkin<>(getAutoCompletionPopup(), listView -> new SourceProductListCell()));
    }

    /**
     * Thumbnails show when the source has an icon for products without image, or when any
     * suggestion has an image, so the titles stay aligned.
     */
    private boolean isHaveIcon(ListView<SourceProduct> listView) {
        return source.getEmptyProductIconImageId() != null ||
                listView.getItems().stream().anyMatch(p -> StringUtils.isNotEmpty(p.getImageURL()));
    }

    private class SourceProductListCell extends ListCell<SourceProduct> {
        @Override
        protected void updateItem(SourceProduct item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty one must drop any graphic left from an earlier item.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                // A new FXML layout and controller are loaded on every update of a non-empty cell.
                FXMLLoaderHelper<SourceProductListCellController> loader = new FXMLLoaderHelper<>("/views/source_product_list_cell.fxml");
                boolean haveIcon = isHaveIcon(getListView());
                loader.getController().init(item, haveIcon);
                // The fallback icon is set only for rows without an image URL; e.g. if the source
                // has no fallback icon but another row has an image, haveIcon is true, yet this
                // row keeps whatever the controller set.
                if (haveIcon && StringUtils.isEmpty(item.getImageURL()) && source.getEmptyProductIconImageId() != null) {
                    loader.getController().thumb.setImage(LibraryIconLoader.GET.loadIconById(source.getEmptyProductIconImageId(), THUMB_SIZE));
                }
                setGraphic(loader.getLayout());
            }
        }
    }
}
