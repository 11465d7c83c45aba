/*
 * Edits an icon id in a ControlsFX property sheet. createEditor wraps an IconChoiceEditor, and
 * that editor's iconProperty is both the value the sheet observes and the target of setValue. The
 * editor shows a 24-pixel preview and a "..." button. A choice made in SelectIconDialog sets
 * iconProperty, and a listener on it refreshes the preview. A null id previews as the default icon
 * id passed to the constructor.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class IconPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {

    /**
     * Passed to every editor created here, so each one falls back to the same icon when the value
     * is null.
     */
    private String defaultIconId;

    public IconPropertyItem(final String name, final String value, final Consumer<String> saver, final String defaultIconId) {
        super(name, String.class, value, saver);
        this.defaultIconId = defaultIconId;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // Each call builds a new IconChoiceEditor, and values flow both ways through its
        // iconProperty.
        return new AbstractPropertyEditor<String, IconChoiceEditor>(this, new IconChoiceEditor(defaultIconId)) {
            @Override
            public void setValue(String value) {
                getEditor().iconProperty.set(value);
            }

            @Override
            protected ObservableValue<String> getObservableValue() {
                return (ObservableValue<String>) getEditor().iconProperty;
            }
        };
    }

    public static class IconChoiceEditor extends HBox {

        private StringProperty iconProperty = new SimpleStringProperty();

        private String defaultIconId;

        public IconChoiceEditor(String defaultIconId){
            super(10);
            this.defaultIconId = defaultIconId;

            setAlignment(Pos.CENTER_RIGHT);

            // iconProperty is still null at this point, so the first image is the default icon
            // until setValue runs.
            ImageView imageview = new ImageView(getImage(iconProperty.get()));
            getChildren().add(imageview);

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);
            getChildren().add(button);

            // Keeps the preview in step with every later change, whether it comes from setValue or
            // from the dialog.
            iconProperty.addListener((observable, oldValue, newValue) -> {
                imageview.setImage(getImage(newValue));
            });
        }

        private Image getImage(String iconId) {
            // A null id is replaced by defaultIconId before loading, and 24 is the preview size.
            return LibraryIconLoader.GET.loadIconById(iconId != null ? iconId : defaultIconId, 24);
        }

        protected void edit() {
            SelectIconDialog dialog = new SelectIconDialog(new String[]{"nova"}, 32, false);
            // Cancelling the dialog leaves the value unchanged, because only a present result is
            // stored.
            dialog.showAndWait().ifPresent(str -> iconProperty.set(str));
        }
    }
}
