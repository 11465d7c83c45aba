/*
 * File cell that draws each URI as a 32-pixel thumbnail loaded through Universal Image Loader. A
 * double primary click on a thumbnail opens that file. The loader's URL comes from
 * displayURLBuilder, which is given the row entry, the URI and the size, so the thumbnail source
 * can differ from the stored URI.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;
import org.reactfx.util.TriFunction;

/**
 * Ячейка таблицы для отображения изображени
 */
public class ImageTableCell<E extends Entry> extends FileTableCell<E> {
    private static final int IMAGE_SIZE = 32;
    private TriFunction<E, URI, Integer, String> displayURLBuilder;

    /**
     * Static and public, so every instance shares these options: a fallback image on failure, plus
     * disk and memory caching.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(new Image("/images/controls/empty-image.png"))
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    public ImageTableCell(StringConverter<URI> fileNameConverter, ObjectsTableCell.IObjectOpener<E, URI> fileOpener, Function<ObjectsTableCell<E, URI>, List<URI>> objectCreator,
                          TriFunction<E, URI, Integer, String> displayURLBuilder) {
        super(fileNameConverter, fileOpener, objectCreator);
        this.displayURLBuilder = displayURLBuilder;
    }

    @Override
    @NotNull
    protected Node createObjectNode(E row, final URI uri) {
        ImageView imageView = new ImageView();
        imageView.setFitWidth(IMAGE_SIZE);
        imageView.setFitHeight(IMAGE_SIZE);
        // The image fits inside a 32×32 box with its aspect ratio kept; for example, a 64×128
        // image is drawn at 16×32.
        imageView.setPreserveRatio(true);

        String url_string = displayURLBuilder.apply(row, uri, IMAGE_SIZE);
        // The loader is asked for a 32×32 target and fills this ImageView.
        ImageLoader.getInstance().displayImage(url_string, imageView, new ImageSize(IMAGE_SIZE, IMAGE_SIZE), displayOptions);

        imageView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                // Only a double click with the primary button opens the file; single clicks and
                // other buttons do nothing here.
                if (event.getClickCount() == 2) {
                    open(row, uri, imageView);
                }
            }
        });

        AnchorPane panel = new AnchorPane(imageView);
        // The thumbnail is anchored 1 pixel from the panel's top and left edges.
        AnchorPane.setTopAnchor(imageView, 1.0);
        AnchorPane.setLeftAnchor(imageView, 1.0);
        return panel;
    }

}
