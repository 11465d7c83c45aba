/*
 * Builds an icon picker with one tab per local icon pack, each a grid of images listed by a
 * packaged index file, plus a grid for online search results that are paged in. Every grid uses
 * the same cell type, which passes a clicked image to the listener given to init; the image
 * carries a code naming its pack and file or its download link. Online pages come from a
 * background search service and are added ahead of a trailing ">>" placeholder, whose cell shows a
 * button that asks for the next page starting at the current item count.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.icons.AbstractSearchableImagesProvider;
import com.ixvara.mementofx.icons.ImagesResult;
import com.ixvara.mementofx.search.SearchServiceBase;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.controlsfx.control.GridView;
import org.controlsfx.control.cell.ImageGridCell;

public class SelectIconDialogController extends BorderPane  {
    private int iconSize;

    /**
     * Image that also carries a code string, which is what the selection listener uses to tell
     * icons apart: "pack:file" for pack icons, "url:" plus the download link for online ones, and
     * ">>" for the load-more placeholder.
     */
    public static class IconImage extends javafx.scene.image.Image {
        private String code;

        public IconImage(String url, String code) {
            super(url);
            this.code = code;
        }

        public IconImage(String url, String code, boolean backgroundLoading) {
            super(url, backgroundLoading);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public TabPane localsIconsTabPane;
    public ProgressIndicator searchIconProgress;
    public TextField onlineSearchQuery;
    public Label noImagesFound;
    public BorderPane onlineIconsPane;
    public GridView<Image> onlineIconsGridView;

    private SearchOnlineImageService searchOnlineImageService;

    private Consumer<IconImage> selectIconListener;

    /**
     * Stores the listener and size before building tabs, because each grid reads iconSize when its
     * cells are sized; each tab title comes from the string resource "icons.pack." plus the pack
     * name.
     */
    public void init(String[] packs, int iconSize, Consumer<IconImage> selectIconListener) {
        this.selectIconListener = selectIconListener;
        this.iconSize = iconSize;

        for(String pack : packs) {
            localsIconsTabPane.getTabs().add(new Tab(CommonStrings.getString("icons.pack." + pack), createIconsGrid(pack)));
        }
    }

    /**
     * Handles the end of an online search: a canceled service is reset and started again instead
     * of being read; otherwise each result is shown through its preview link and coded with its
     * download link.
     */
    private void onOnlineSearchResult(WorkerStateEvent workerStateEvent) {
        if (searchOnlineImageService.isCanceled()) {
            searchOnlineImageService.reset();
            searchOnlineImageService.start();
        }
        else {
                                                                                        //TODO добавить отметку, что иконка онлайновая
            List<IconImage> images = searchOnlineImageService.getValue().getImages().stream().map(img ->new IconImage(img.preview, "url:"+img.download, true)).collect(Collectors.toList());
            int total = searchOnlineImageService.getValue().getTotal();
            System.out.println("have "+ onlineIconsGridView.getItems().size() + " load " + images.size() + " total " + total);
            // A non-empty grid ends with the ">>" placeholder, so the page is inserted just before
            // it. E.g. 20 results plus placeholder is 21 items; a page of 20 with total 40 gives
            // 41 items, and since 40 < 41 the placeholder is removed; with total 100 it stays.
            if (onlineIconsGridView.getItems().size() > 0) {
                onlineIconsGridView.getItems().addAll(onlineIconsGridView.getItems().size()-1, images);
                if (total < onlineIconsGridView.getItems().size() || images.isEmpty()) {
                    onlineIconsGridView.getItems().remove(onlineIconsGridView.getItems().size()-1);
                }
            }
            else
            if (images.size() > 0) {
                onlineIconsGridView.getItems().addAll(images);
                if (onlineIconsGridView.getItems().size() < total) {
                    onlineIconsGridView.getItems().add(new IconImage("/images/controls/empty-image.png", ">>"));
                }
            }
            noImagesFound.setVisible(onlineIconsGridView.getItems().isEmpty());
        }
    }

    /**
     * Cells are reused for other items, so the click handler is cleared on every update; the
     * placeholder gets a load-more button instead, and any other non-empty cell reports its image
     * to the selection listener.
     */
    private class IconGridCell extends ImageGridCell {
        @Override
        protected void updateItem(Image item, boolean empty) {
            super.updateItem(item, empty);
            setOnMouseClicked(null);
            if (item != null && ">>".equals(((IconImage) item).getCode())) {
                setGraphic(createLoadMoreButton());
            }
            else {
                if (!empty) {
                    setOnMouseClicked(event -> selectIconListener.accept((IconImage)item));
                }
            }
        }
    }

    /**
     * Any exception from the factory is rethrown wrapped in a RuntimeException; the grid then gets
     * the shared cell factory, square size and style class.
     */
    private GridView<Image> createIconsGrid(Callable<GridView<Image>> gridViewFactoryCallable) {
        GridView<Image> gridView;
        try {
            gridView = gridViewFactoryCallable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        optionGridView(gridView);
        gridView.getStyleClass().add("icons-grid-pane");
        return gridView;
    }

    private void optionGridView(GridView<Image> gridView) {
        gridView.setCellFactory(param -> new IconGridCell());
        gridView.setCellHeight(iconSize);
        gridView.setCellWidth(iconSize);
    }

    private GridView<Image> createIconsGrid(String pack) {
        return createIconsGrid(() -> new GridView<>(FXCollections.observableArrayList(listFilesByPack(pack).stream().map(f -> new IconImage("/images/libs_icons/"+pack+"/" + f,
                pack+":" + f)).collect(Collectors.toList()))));
    }

    /**
     * A new query starts over: grid emptied, label hidden, offset 0.
     */
    public void onOnlineSearch(ActionEvent actionEvent) {
        noImagesFound.setVisible(false);
        onlineIconsGridView.getItems().clear();
        searchOnlineImageService.setOffset(0).search(onlineSearchQuery.getText());
    }

    /**
     * Minus one leaves out the trailing placeholder, e.g. 20 results plus ">>" gives offset 20.
     */
    public void onOnlineSearchNext(ActionEvent actionEvent) {
        searchOnlineImageService.setOffset(onlineIconsGridView.getItems().size()-1).search(onlineSearchQuery.getText());
    }

    private Node createLoadMoreButton() {
        Button button = new Button(">>");
        button.setOnAction(event -> onOnlineSearchNext(event));
        return button;
    }

    /**
     * Reads the pack's files.index resource as UTF-8, one file name per line; an IOException is
     * rethrown as a RuntimeException.
     */
    private List<String> listFilesByPack(String pack) {
        try {
            return IOUtils.readLines(this.getClass().getResourceAsStream("/images/libs_icons/"+ pack +"/files.index"), Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the provider search in a background task with the query from the base class and the
     * stored offset; setOffset returns the service so a search call can be chained onto it.
     */
    private class SearchOnlineImageService extends SearchServiceBase<ImagesResult> {
        private AbstractSearchableImagesProvider imagesProvider;
        private IntegerProperty offset = new SimpleIntegerProperty(0);

        public SearchOnlineImageService(AbstractSearchableImagesProvider imagesProvider) {
            this.imagesProvider = imagesProvider;
        }

        public SearchOnlineImageService setOffset(int offset) {
            this.offset.set(offset);
            return this;
        }

        @Override
        protected Task<ImagesResult> createTask() {
            return new Task<ImagesResult>() {
                @Override
                protected ImagesResult call() throws Exception {
                    // The offset is read when the task runs, so the value set just before search
                    // is the one used.
                    return imagesProvider.search(query, offset.get());
                }
            };
        }
    }
}
