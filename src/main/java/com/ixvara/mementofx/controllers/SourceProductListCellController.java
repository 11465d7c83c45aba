/*
 * Fills a list cell for a source product with its title, its hint and an optional thumbnail. The
 * image loader fetches a 48x48 thumbnail only when haveIcon is set and the product has a non-empty
 * image URL. Without haveIcon the thumbnail container is hidden, and its managed property follows
 * visibility so it takes no room in the row. With haveIcon but an empty URL, the container stays
 * visible with no image loaded.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.StringUtils;

public class SourceProductListCellController extends HBox {
    public ImageView thumb;
    public Label title;
    public Label hint;
    public StackPane thumbContainer;

    private static final int THUMB_IMAGE_SIZE = 48;

    public void init(SourceProduct item, boolean haveIcon) {
        if(haveIcon && StringUtils.isNotEmpty(item.getImageURL())) {
            ImageLoader.getInstance().displayImage(item.getImageURL(), thumb, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE), EntriesListCellView.thumbsDisplayOptions);
        }
        thumbContainer.setVisible(haveIcon);
        thumbContainer.managedProperty().bind(thumbContainer.visibleProperty());
        title.setText(item.getTitle());
        hint.setText(item.getHint());
    }
}
