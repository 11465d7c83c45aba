/*
 * Signature field: an image field whose new values are drawn rather than picked. The create button
 * opens a PaintDialog set up from the template's PaintOptions. A confirmed drawing is written as a
 * PNG into the field's local files directory and then added to the edit view. PaintOptions are
 * stored as JSON in the template content. Each property sheet editor reloads them, changes one
 * value and saves, so no editor writes back another editor's stale copy.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.PaintDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class PaintFieldController extends ImageFieldController {

	private static final int DEFAULT_SIGNATURE_WIDTH = 400;
	private static final int DEFAULT_SIGNATURE_HEIGHT = 400;
	private static final int DEFAULT_PAINT_COLOR = 0xFF333333;
	private static final int DEFAULT_PAINT_WIDTH = 5;
	private static final int DEFAULT_BACKGROUND_COLOR = 0xFFAAAAAA;

	/** настройки рисования */
    public static class PaintOptions implements Serializable {
        private static final long serialVersionUID = -460768365636834410L;

        public int _width = DEFAULT_SIGNATURE_WIDTH;
        public int _height = DEFAULT_SIGNATURE_HEIGHT;
        public int _paintColor = DEFAULT_PAINT_COLOR;
        public int _backgroundColor = DEFAULT_BACKGROUND_COLOR;
        public int _paintWidth = DEFAULT_PAINT_WIDTH;

        public static PaintOptions getFromTemplate(FieldTemplate template){
            // An empty string yields defaults; keys missing from the JSON keep their field
            // defaults, as Gson builds the object through the no-argument constructor.
            String str = template.getContents().get(0).getStringContent();
            return StringUtils.isEmpty(str) ? new PaintOptions() :
                    new Gson().fromJson(str, PaintOptions.class);
        }

        public void save(FieldTemplate template){
            // Overwrites the template's string content with the whole options object.
            template.getContent().setStringContent(ModelUtils.gson.toJson(this));
        }

        public PaintOptions set_width(int _width) {
            this._width = _width;
            return this;
        }

        public PaintOptions set_height(int _height) {
            this._height = _height;
            return this;
        }

        public PaintOptions set_paintColor(int _paintColor) {
            this._paintColor = _paintColor;
            return this;
        }

        public PaintOptions set_backgroundColor(int _backgroundColor) {
            this._backgroundColor = _backgroundColor;
            return this;
        }

        public PaintOptions set_paintWidth(int _paintWidth) {
            this._paintWidth = _paintWidth;
            return this;
        }
    }

	@Override
	public String getTitle() {
		return "field.type.signature";
	}

	@Override
	public String getCode() {
		return "ft_signature";
	}

	@Override
	protected Node createCardEditNewNode(final EntryField field, final Pane parent) {
		Button button = new Button(CommonStrings.getString("create"));
		button.setPrefWidth(130);
		button.setOnAction(event -> openNewPaintDialog(field, parent));
		return button;
	}

	private void openNewPaintDialog(EntryField field, Pane parent){
		PaintDialog picDialog = new PaintDialog(getPaintOptions(field.getTemplate()));
		// Window-modal on the card's window, so the rest of that window is blocked until the
		// dialog closes.
		picDialog.initOwner(parent.getScene().getWindow());
		picDialog.initModality(Modality.WINDOW_MODAL);
		picDialog.setTitle(field.getTemplate().getTitle());

		final Optional<WritableImage> result = picDialog.showAndWait();
		// When the dialog returns no image, nothing is saved.
		if (result.isPresent()){
			try {
				File photoFile = getPaintFile(field);
				// The FX image is converted to a BufferedImage because ImageIO writes AWT images.
				ImageIO.write(SwingFXUtils.fromFXImage(result.get(), null), "png", photoFile);
				Pane childPane = findChildContainer(parent);
				// The new node's index is the current child count, so it goes after the existing
				// images; its URI is the saved file's.
				childPane.getChildren().add(createCardEditNode(field, photoFile.toURI(), childPane, childPane.getChildren().size()));
			} catch (IOException e) {
				// A write failure is rethrown unchecked, and nothing is added to the view.
				throw new RuntimeException(e);
			}
		}
	}

	private File getPaintFile(EntryField field){
		// The name is the current time to the second plus ".png", so two saves in the same second
		// get the same name.
		return new File(getLocalFieldFilesDir(field), new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()) + ".png");
	}

	private PaintOptions getPaintOptions(FieldTemplate field){
		return PaintOptions.getFromTemplate(field);
	}

	@Override
	public List<PropertySheet.Item> getFieldProperties(FieldTemplate field, ILibraryFieldsGetter libraryFieldsGetter) {
		PaintOptions options = PaintOptions.getFromTemplate(field);

		// Each editor shows the value loaded above but applies its change to a freshly loaded
		// copy, then saves that copy.
		FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
				.add("surface_width", Integer.class, options._width, val -> getPaintOptions(field).set_width(val).save(field))
				.add("surface_height", Integer.class, options._height, val -> getPaintOptions(field).set_height(val).save(field))
				.add("paint_color", Color.class, ColorUtils.colorFromInt(options._paintColor),
						val -> getPaintOptions(field).set_paintColor(ColorUtils.colorToInt(val)).save(field))
				.add("back_color", Color.class, ColorUtils.colorFromInt(options._backgroundColor),
						val -> getPaintOptions(field).set_backgroundColor(ColorUtils.colorToInt(val)).save(field))
				.add("brush_size", Integer.class, options._paintWidth, val -> getPaintOptions(field).set_paintWidth(val).save(field))
				.addRequired(field);

		return builder.build();
	}
}
