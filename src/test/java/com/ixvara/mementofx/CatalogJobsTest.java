/*
 * Drives the whole program through ProgramDriver and LibraryFixture while CloudServer answers on
 * the server side; every step on JavaFX nodes goes through fx(...), and waitUntil polls until
 * asynchronous UI and server work is visible. Titles and search text include the account login, so
 * lookups pick out this test's templates. The first test shares a library from its editor, finds
 * it under My templates, its category and search, and deletes it; the second posts a template
 * directly, features it as a moderator and builds a library from it.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.LibraryFixture.content;
import static com.ixvara.mementofx.LibraryFixture.contextMenu;
import static com.ixvara.mementofx.LibraryFixture.download;
import static com.ixvara.mementofx.LibraryFixture.field;
import static com.ixvara.mementofx.LibraryFixture.item;
import static com.ixvara.mementofx.LibraryFixture.json;
import static com.ixvara.mementofx.LibraryFixture.pressLater;
import static com.ixvara.mementofx.LibraryFixture.select;
import static com.ixvara.mementofx.LibraryFixture.titleField;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.mementofx.LibraryFixture.Client;
import com.ixvara.mementofx.LibraryFixture.Editor;
import com.ixvara.mementofx.controllers.CatalogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cloudserver.CloudServer;

/**
 * The template catalog, kept by the stand-in cloud server: sharing a library's structure, finding
 * and deleting it, featuring a template and making a library from one.
 */
class CatalogJobsTest {

    /**
     * Set before each test; the second test uses it to grant and revoke moderator rights.
     */
    private CloudServer cloud;

    @BeforeEach
    void signedOut() throws Exception {
        // ProgramDriver.ready returns the server handle that the tests then use.
        cloud = ProgramDriver.ready();
    }

    @Test
    void aSharedStructureIsListedFoundAndDeleted() throws Exception {
        Client phone = Client.account("share");
        String title = "Herbs of " + phone.login;
        // The library is created through the client account, then downloaded after sign-in before
        // its editor can be opened.
        phone.library(title, titleField("Plant"), field("Watering", "ft_string"));
        signedIn(phone.login);
        download(title);
        content("#entriesPane");
        contextMenu(title, "edit");
        Editor editor = Editor.of(title);
        // pressLater is used for the share button, and dialog(...) then waits until the share
        // dialog is shown.
        pressLater(editor.root, "edit_library.share");
        DialogPane share = dialog("template.share");
        fx(() -> {
            // The dialog starts with the library title filled in and OK disabled until a
            // description is typed.
            assertEquals(title, ((TextField) share.lookup("#title")).getText());
            assertTrue(share.lookupButton(ButtonType.OK).isDisabled(), "a template needs a description");
            ((TextArea) share.lookup("#desc")).setText("When to water " + phone.login + "'s plants");
            @SuppressWarnings("unchecked")
            ChoiceBox<Integer> category = (ChoiceBox<Integer>) share.lookup("#category");
            // Category 3 is the one selected later with category(catalog, "3").
            category.setValue(3);
            return null;
        });
        press(share, ButtonType.OK);
        // The progress window is found by its shape, a DialogPane root with a CLOSE button, not by
        // a title.
        DialogPane progress = dialog("the share's progress", s -> s.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) s.getScene().getRoot()).lookupButton(ButtonType.CLOSE) != null);
        // CLOSE stays disabled while sharing runs, so its enabling marks the end.
        waitUntil("the template shared", () -> !progress.lookupButton(ButtonType.CLOSE).isDisabled());
        press(progress, ButtonType.CLOSE);
        pressLater(editor.root, "cancel");

        select(CommonStrings.getString("catalog"));
        Parent catalog = content("#categoryTreeView");
        category(catalog, "my");
        // equals, not contains: My templates must hold exactly this one template.
        waitUntil("the template in my templates", () -> listed(catalog).equals(List.of(title)));
        category(catalog, "3");
        // contains here, since the category can also list templates of other accounts.
        waitUntil("the template in its category", () -> listed(catalog).contains(title));
        // Typing alone starts the search; the wait below expects the tree selection to move to the
        // search category.
        fx(() -> {
            ((TextField) ProgramDriver.toolItem(catalog, "searchField")).setText(phone.login + "'s");
            return null;
        });
        waitUntil("the template found", () -> CommonStrings.getString("catalog.cat.search").equals(selectedCategory(catalog)) && listed(catalog).equals(List.of(title)));

        category(catalog, "my");
        waitUntil("my templates", () -> listed(catalog).equals(List.of(title)));
        fx(() -> {
            // Deletion acts on the selected template, the only one in My templates.
            templates(catalog).getSelectionModel().select(0);
            return null;
        });
        Button delete = ProgramDriver.node(catalog, "#deleteButton");
        // Fired through Platform.runLater, so the test thread is free to answer the delete
        // confirmation.
        Platform.runLater(delete::fire);
        press(dialog("delete"), ButtonType.OK);
        waitUntil("the template gone", () -> listed(catalog).isEmpty());
        // The same query against the server confirms the template is gone there and not only from
        // the view.
        waitUntil("the template deleted on the server", () -> phone.post("search_templates", json("q", phone.login + "'s")).getAsJsonArray("templates").size() == 0);
    }

    @Test
    void aModeratorFeaturesATemplateAndALibraryIsMadeFromIt() throws Exception {
        Client author = Client.account("author");
        String title = "Garden of " + author.login;
        List<FieldTemplate> fields = List.of(titleField("Plant"), field("Watering", "ft_string"));
        // Numbers and orders 1 and 2 match the field numbers that the default page lists below.
        for (int n = 1; n <= fields.size(); n++) {
            fields.get(n - 1).setNumber(n);
            fields.get(n - 1).setOrder(n);
        }
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(1, 2)));
        // Shared straight through the author's client, so no UI takes part in creating the
        // template; bodyJson carries the fields and the page layout.
        author.post("share_template", json("title", title, "desc", "Plants and when to water them", "icon", "flat:book.png", "lang", "en", "cat", 3,
                "bodyJson", ModelUtils.gson.toJson(new CatalogController.TemplateContainer(new ArrayList<>(fields), pages.toJsonString()))));
        Client moderator = Client.account("moderator");
        // Granted before sign-in and revoked in finally, so a failing step cannot leave the
        // account a moderator on the server.
        cloud.setCatalogModerator(moderator.login, true);
        try {
            signedIn(moderator.login);
            select(CommonStrings.getString("catalog"));
            Parent catalog = content("#categoryTreeView");
            category(catalog, "3");
            waitUntil("the template in its category", () -> listed(catalog).contains(title));
            fx(() -> {
                // Picked by title, since category 3 may also list other templates.
                templates(catalog).getSelectionModel().select(templates(catalog).getItems().stream().filter(t -> title.equals(t.getTitle())).findFirst().orElseThrow());
                return null;
            });
            // The feature menu item acts on the selected template.
            clickMenu("feature");
            // Checked through the author's client, apart from what the moderator's view shows.
            waitUntil("featured on the server", () -> featured(author).contains(title));
            category(catalog, "features");
            waitUntil("the template among the featured", () -> listed(catalog).contains(title));

            fx(() -> {
                templates(catalog).getSelectionModel().select(templates(catalog).getItems().stream().filter(t -> title.equals(t.getTitle())).findFirst().orElseThrow());
                ((Button) catalog.lookup("#downloadButton")).fire();
                return null;
            });
            // The download button fired above is expected to open an editor titled after the
            // template.
            Editor editor = Editor.of(title);
            // Field order follows the order values set above.
            assertEquals(List.of("Plant", "Watering"), editor.titles());
            editor.save();
            // Saving creates the library, which then appears under its title.
            waitUntil("the new library listed", () -> item(title) != null);
        } finally {
            cloud.setCatalogModerator(moderator.login, false);
        }
    }

    /** Selects the catalog's category with this code (my, features, 0..14, ...). */
    private static void category(Parent catalog, String code) throws Exception {
        // Categories are matched by their localized text among the tree root's direct children, so
        // only top-level categories can be selected.
        String text = CommonStrings.getString("catalog.cat." + code);
        fx(() -> {
            @SuppressWarnings("unchecked")
            TreeView<Object> categories = (TreeView<Object>) catalog.lookup("#categoryTreeView");
            TreeItem<Object> item = categories.getRoot().getChildren().stream().filter(i -> text.equals(String.valueOf(i.getValue()))).findFirst().orElseThrow();
            categories.getSelectionModel().select(item);
            return null;
        });
        // Waits for the progress node to be hidden before the caller reads the list.
        waitUntil("the category " + code + " loaded", () -> !catalog.lookup("#progress").isVisible());
    }

    /** On the FX thread. */
    private static String selectedCategory(Parent catalog) {
        // Reads the text of the selected tree item, which the search check compares with the
        // localized search category name.
        return String.valueOf(((TreeView<?>) catalog.lookup("#categoryTreeView")).getSelectionModel().getSelectedItem().getValue());
    }

    @SuppressWarnings("unchecked")
    private static ListView<ListTemplatesResult.TemplatesListItem> templates(Parent catalog) {
        return (ListView<ListTemplatesResult.TemplatesListItem>) catalog.lookup("#templatesList");
    }

    /** On the FX thread. */
    private static List<String> listed(Parent catalog) {
        return templates(catalog).getItems().stream().map(ListTemplatesResult.TemplatesListItem::getTitle).collect(Collectors.toList());
    }

    private static List<String> featured(Client client) throws Exception {
        List<String> titles = new ArrayList<>();
        // Asks the server for the featured category through the given client and keeps only the
        // titles.
        for (JsonElement template : client.post("list_templates", json("cat", "features")).getAsJsonArray("templates")) {
            titles.add(template.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }
}
