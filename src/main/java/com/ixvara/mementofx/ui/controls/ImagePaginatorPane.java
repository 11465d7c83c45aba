/*
 * Vertical box that shows a list of nodes, one per page, in a Pagination that exists only while
 * the list has entries. Adding the first node builds the Pagination. Its page count is bound to
 * the list size, and its pages are the list's nodes by index. Later additions jump to the last
 * page, and emptying the list removes the Pagination.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Pagination;
import javafx.scene.layout.VBox;

public class ImagePaginatorPane extends VBox {

    private Pagination pagination;
    private ObservableList<Node> nodesList = FXCollections.observableArrayList();

    public ImagePaginatorPane() {
        nodesList.addListener((ListChangeListener<Node>) c -> {
            if (nodesList.size() > 0 && pagination == null) {
                createPagination();
            } else {
                // Only the first sub-change is read; when it adds nodes the view moves to the last
                // page, so adding a fourth node shows page index 3.
                if (c.next() && c.wasAdded()) {
                    pagination.setCurrentPageIndex(pagination.getPageCount() - 1);
                }
            }

            // Dropping the Pagination here means the next addition builds a fresh one.
            if (pagination.getPageCount() == 0) {
                getChildren().remove(pagination);
                pagination = null;
            }
        });
    }

    private Pagination createPagination() {

        pagination = new Pagination(nodesList.size());
        pagination.getStyleClass().add("image-pagination");
        pagination.setPageFactory(pageIndex -> createPage(pageIndex));
        pagination.pageCountProperty().bind(Bindings.size(nodesList));
        this.getChildren().setAll(pagination);

        return pagination;
    }

    private Node createPage(Integer index) {
        // Guards the empty list so the factory yields no page instead of indexing into nothing.
        return nodesList.isEmpty() ? null : nodesList.get(index);
    }

    public ObservableList<Node> getPageNodesList() {
        return nodesList;
    }
}
