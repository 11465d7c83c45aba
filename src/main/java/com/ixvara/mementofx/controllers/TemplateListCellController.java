/*
 * Fills a catalog list cell from one template entry: icon, title, description, the use count as
 * text, and a featured mark.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * One template in the catalog list: icon, title, description and download count, and a featured
 * mark where the list asks for it.
 */
public class TemplateListCellController extends HBox {
    public ImageView templateIcon;
    public Label templateTitle;
    public Label templateDescription;
    public Label templateUsed;
    public ImageView featuredIcon;

    public void init(ListTemplatesResult.TemplatesListItem item, boolean displayFav) {
        templateIcon.setImage(LibraryIconLoader.GET.loadIconById(item.getIcon(), 32));
        templateTitle.setText(item.getTitle());
        templateDescription.setText(item.getDescription());
        templateUsed.setText(String.valueOf(item.getUsed()));
        // Only visibility changes, so the hidden mark keeps its layout space and the cells stay
        // aligned; it shows when the caller allows it and the template is featured.
        featuredIcon.setVisible(displayFav && item.isFeatured());
    }
}
