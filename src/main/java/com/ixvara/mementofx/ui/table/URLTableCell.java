/*
 * Renders a non-empty string cell as a clickable hyperlink and uses the inherited text field cell
 * while editing, or when the row or string is empty. Clicking the link opens the address through
 * URIUtils.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Ячейка представляющая URL адрес в таблице.
 * В просмотре отображается гиперссылка, в редактировании поле ввода адреса.
 * @param <E> Тип строчки
 */
public class URLTableCell<E> extends StringFieldTableCell<E> {

    @Override
    public void cancelEdit() {
        // The inherited cancel restores plain rendering, so the link is rebuilt here for any
        // non-null value.
        super.cancelEdit();
        if (getItem() != null) {
            setHyperlink(getItem());
        }
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Editing cells, empty rows and empty strings keep the inherited rendering; every other
        // value is shown as a link.
        if (isEditing() || empty || StringUtils.isEmpty(item)) {
            super.updateItem(item, empty);
        } else {
            setHyperlink(item);
        }
    }

    /**
     * Places the link in a left-centred container as the cell graphic and clears the text so the
     * value is not drawn twice.
     */
    private void setHyperlink(String item) {
        VBox container = new VBox();
        container.setAlignment(Pos.CENTER_LEFT);

        Hyperlink label = new Hyperlink(item);
        label.setVisited(false);
        label.setOnAction(event -> onLinkClick(item));
        label.getStyleClass().add("hyperlink_not_visited");
        label.setFocusTraversable(false);

        container.getChildren().add(label);
        setGraphic(container);
        setText(null);
    }

    /**
     * Subclasses can override this to react to clicks differently.
     */
    @NotNull
    protected void onLinkClick(String item) {
        URIUtils.openURI(item);
    }
}
