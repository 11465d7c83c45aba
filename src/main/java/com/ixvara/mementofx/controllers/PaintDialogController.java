/*
 * Sets up a canvas whose size and colours come from PaintOptions, lets the user draw freehand
 * lines on it with the mouse, and returns the drawing as an image. setPaintOptions must run before
 * getImage, because it sizes the canvas, fills the background and installs the mouse handlers.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.fields.PaintFieldController;
import com.ixvara.mementofx.utils.ColorUtils;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public class PaintDialogController {
    public Canvas drawArea;

    PaintFieldController.PaintOptions paintOptions;
    private GraphicsContext graphicContext;

    public void setPaintOptions(PaintFieldController.PaintOptions paintOptions) {
        this.paintOptions = paintOptions;

        drawArea.setHeight(paintOptions._height);
        drawArea.setWidth(paintOptions._width);

        graphicContext = drawArea.getGraphicsContext2D();
        graphicContext.setFill(ColorUtils.colorFromInt(paintOptions._backgroundColor));
        graphicContext.setStroke(Color.RED);
        graphicContext.setStroke(ColorUtils.colorFromInt(paintOptions._paintColor));

        graphicContext.fillRect(0, 0, paintOptions._width, paintOptions._height);
        graphicContext.setLineWidth(paintOptions._paintWidth);

        // Each press starts a new path at the cursor, and each drag extends that path and strokes
        // it, so the line appears while drawing.
        drawArea.setOnMousePressed( event -> {
            graphicContext.beginPath();
            graphicContext.moveTo(event.getX(), event.getY());
        });
        drawArea.setOnMouseDragged( event -> {
            graphicContext.lineTo(event.getX(), event.getY());
            graphicContext.stroke();
        });
        drawArea.setOnMouseReleased( event -> {
            graphicContext.stroke();
        });
    }

    public WritableImage getImage() {
        return drawArea.snapshot(null, null);
    }
}
