/*
 * Circular avatar for a user profile, laid out from the pane's preferred width and height. An
 * image is clipped to a circle, whether it is given directly or loaded from the profile's avatar
 * through the shared image loader. A profile without an avatar gets its initials in white on a
 * circle. The circle's fill is picked from a fixed palette by hashing the initials. The preferred
 * size must be set before load, because the circle, image fit and font size all read it at that
 * moment.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.utils.ColorUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

import org.jetbrains.annotations.NotNull;

public class UserAvatarView extends StackPane {

    /**
     * Shared by every avatar load, so all avatar images are cached both in memory and on disk.
     */
    public static DisplayImageOptions avatarsDisplayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();



    /**
     * Each load adds nodes without clearing earlier ones.
     */
    public void load(Image image) {
        Circle circle = createCircle();
        ImageView imageView = createImageView(circle);
        imageView.setImage(image);
        getChildren().add(imageView);
    }

    public void load(UserProfileModel3 profile) {
        Circle circle = createCircle();

        if (profile.getAvatar() != null) {
            ImageView imageView = createImageView(circle);
            // The requested size is the preferred size truncated to whole pixels, so 48.5 becomes
            // 48.
            ImageLoader.getInstance().displayImage(profile.getAvatar(), imageView, new ImageSize((int) getPrefWidth(), (int) getPrefHeight()),
                    avatarsDisplayOptions);
            getChildren().add(imageView);
        } else {
            StringBuilder letters = new StringBuilder();
            // Initials are the first letter of each space-separated word, skipping empty pieces:
            // "red  fox" gives "rf", shown as "RF".
            for (String s : profile.getDisplayName().split(" ")) {
                if (s.length() > 0) {
                    letters.append(s.charAt(0));
                }
            }

            Text text = new Text(letters.toString().toUpperCase());
            text.setTextAlignment(TextAlignment.CENTER);
            text.setBoundsType(TextBoundsType.VISUAL);
            // Font size is the preferred width less 18, so a 48-wide avatar gets 30-point letters.
            text.setFont(new Font("Roboto Thin", getPrefWidth() - 18));
            text.setFill(Color.WHITE);
            // Hashing the initials before uppercasing means equal initials always get the same
            // fill.
            circle.setFill(ColorUtils.colorFromInt(ColorGenerator.MATERIAL.getColor(letters.toString())));

            getChildren().addAll(circle, text);

            setAlignment(Pos.CENTER);
        }
    }

    @NotNull
    public ImageView createImageView(Circle circle) {
        ImageView imageView = new ImageView();
        imageView.setFitWidth(getPrefWidth());
        imageView.setFitHeight(getPrefHeight());
        imageView.setPreserveRatio(true);
        imageView.setClip(circle);
        return imageView;
    }

    @NotNull
    public Circle createCircle() {
        // Centered in the preferred box with a radius of half the preferred width.
        return new Circle(getPrefWidth() / 2, getPrefHeight() / 2, getPrefWidth() / 2);
    }


    /**
     * Maps any object to one colour of a fixed list through its hash code.
     */
    public static class ColorGenerator {
        public static ColorGenerator MATERIAL = create(Arrays.asList(
                0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
                0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
                0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
                0xFFD4E157, 0xFFFFD54F, 0xFFFFB74D,
                0xFFA1887F, 0xFF90A4AE
        ));

        private final List<Integer> mColors;

        public static ColorGenerator create(List<Integer> colorList) {
            return new ColorGenerator(colorList);
        }

        private ColorGenerator(List<Integer> colorList) {
            mColors = colorList;
        }

        public int getColor(Object key) {
            // The index is the absolute hash modulo the list size; with the 17-colour MATERIAL
            // list, a hash of 40 gives 40 % 17 = 6, the seventh colour.
            return mColors.get(Math.abs(key.hashCode()) % mColors.size());
        }
    }





}
