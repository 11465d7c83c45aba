/*
 * Backs the form for sharing a template: a title, a description, a category number and a language,
 * plus the icon and body JSON passed in through init. getTemplateItem copies the chosen values
 * into one ShareTemplateItem, and getDisableOK supplies a binding for the caller's OK button.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class ShareTemplateController extends GridPane implements Initializable {
    public TextField title;
    public TextArea desc;
    public ChoiceBox<Integer> category;
    public ChoiceBox<Locale> lang;

    /**
     * One item per controller; init and getTemplateItem both fill it, and each getTemplateItem
     * call overwrites and returns this same instance.
     */
    private ShareTemplateItem templateItem = new ShareTemplateItem();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Categories are the numbers 0 to 14, each shown through the key "catalog.cat." plus the
        // number, so 3 displays catalog.cat.3.
        category.getItems().setAll(IntStream.range(0, 15).boxed().collect(Collectors.toList()));
        category.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("catalog.cat." + o)));
        category.getSelectionModel().select(0);

        lang.getItems().setAll(Locale.getAvailableLocales());
        lang.setConverter(TextUtils.creteStringConverter(locale -> locale.getDisplayName()));
        // Preselects the default locale; only its language code is stored later.
        lang.getSelectionModel().select(Locale.getDefault());
    }

    public void init(String title, String icon, String jsonBody) {
        this.title.setText(title);
        this.templateItem.setIcon(icon).setBodyJson(jsonBody);
    }

    public BooleanBinding getDisableOK() {
        // True while either the title or the description is empty.
        return Bindings.or(title.textProperty().isEmpty(), desc.textProperty().isEmpty());
    }

    public ShareTemplateItem getTemplateItem() {
        // Reads the controls at call time: the category Integer is unboxed into an int and the
        // locale is cut down to its language code, for example "en" for English (United States).
        return templateItem
                .setTitle(title.getText())
                .setCat(category.getValue())
                .setDesc(desc.getText())
                .setLang(lang.getValue().getLanguage());
    }

    /**
     * A plain holder whose setters return this, so calls can be chained.
     */
    public static class ShareTemplateItem {
        private String title;
        private String desc;
        private String icon;
        private String lang;
        private int cat;
        private String bodyJson;

        public ShareTemplateItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public ShareTemplateItem setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public ShareTemplateItem setLang(String lang) {
            this.lang = lang;
            return this;
        }

        public ShareTemplateItem setCat(int cat) {
            this.cat = cat;
            return this;
        }

        public ShareTemplateItem setBodyJson(String bodyJson) {
            this.bodyJson = bodyJson;
            return this;
        }

        public ShareTemplateItem setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getIcon() {
            return icon;
        }

        public String getLang() {
            return lang;
        }

        public int getCat() {
            return cat;
        }

        public String getBodyJson() {
            return bodyJson;
        }
    }
}
