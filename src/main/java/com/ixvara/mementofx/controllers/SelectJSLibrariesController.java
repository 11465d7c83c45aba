/*
 * Lets the user tick JavaScript libraries grouped under repository nodes in a checkbox tree. init
 * starts a background load of the repository paths saved in the "scripts_repositories" option; on
 * success each repository becomes a top-level node, library ids from the given list are ticked,
 * and ids found nowhere are added ticked under the second top-level node. Pop-overs add a GitHub
 * repository or a single file URL through their own services, and adding or deleting a repository
 * rewrites the saved comma-separated option. getSelectedLibraries reads the ticked ids back out of
 * the tree.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.script.repos.AddGitHubRepositoryService;
import com.ixvara.mementofx.script.repos.AddJSFileByURLService;
import com.ixvara.mementofx.script.repos.LoadRepositoriesService;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Service;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;

public class SelectJSLibrariesController extends HBox {
    public TreeView<ITitledObject> libTree;
    public ProgressIndicator progress;
    public MenuButton addButton;
    public Button deleteRepoButton;

    private LoadRepositoriesService loadRepoContentService = new LoadRepositoriesService();
    private AddGitHubRepositoryService addRepoService = new AddGitHubRepositoryService();
    private AddJSFileByURLService addURLService = new AddJSFileByURLService();
    private List<String> libraries;
    private PopOver addRepoPopup;
    private PopOver addURLPopup;

    /**
     * The success handler is set after start; this works because Service success events reach the
     * FX application thread only after init has returned.
     */
    public void init(List<String> libraries) {
        this.libraries = libraries;
        progress.visibleProperty().bind(loadRepoContentService.runningProperty());
        libTree.setRoot(new TreeItem<>());
        libTree.setCellFactory(param -> new JSLibrariesTreeCell());
        loadRepoContentService.setRepositoriesPaths(getSavedRepositories());
        loadRepoContentService.start();
        loadRepoContentService.setOnSucceeded(this::onLoadRepositories);

        addRepoService.setOnSucceeded(this::onAddRepoSucceeded);
        // Each OK callback puts the entered URL on its service and restarts it, so a new request
        // replaces one still running.
        addRepoPopup = createAddPopOver(CommonStrings.getString("script.js_libraries.repo.label"), url -> {
            addRepoService.setUrl(url);
            addRepoService.restart();
        }, addRepoService);

        addURLService.setOnSucceeded(this::onAddURLSucceeded);
        addURLPopup = createAddPopOver(CommonStrings.getString("script.js_libraries.url.label"), url -> {
            addURLService.setUrl(url);
            addURLService.restart();
        }, addURLService);

        // The binding is recomputed on each selection change; deletion is enabled only while a
        // GitHub repository node is selected.
        deleteRepoButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<ITitledObject> item = libTree.getSelectionModel().getSelectedItem();
            return item != null && item.getValue() instanceof LoadRepositoriesService.Repository && ((LoadRepositoriesService.Repository) item.getValue()).isGithub();
        }, libTree.getSelectionModel().selectedItemProperty()).not());
    }

    /**
     * Loads the pop-over view and hands its controller the title, callback and service; the error
     * text is cleared each time the pop-over opens so an old error is not shown again.
     */
    private PopOver createAddPopOver(String title, Consumer<String> okCallback, Service service) {
        FXMLLoaderHelper<AddURLPopOverController> loader = new FXMLLoaderHelper<>("/views/add_url_pop_over.fxml");
        loader.getController().init(title, okCallback, service);
        PopOver popup = new PopOver(loader.getLayout());
        popup.setOnShowing(event -> loader.getController().setError(""));
        popup.setTitle(title);
        popup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        return popup;
    }

    /**
     * Returns a mutable set parsed from the comma-separated option, empty when the option is
     * missing or empty; callers add or remove a path and then save it back.
     */
    private Set<String> getSavedRepositories() {
        String repositories = Database.DB.mainOptionsString().get("scripts_repositories");
        if (StringUtils.isEmpty(repositories)) {
            return new HashSet<>();
        }
        return Arrays.stream(repositories.split(",")).collect(Collectors.toSet());
    }

    /**
     * A library under a GitHub repository shows only the file-name part of its title, any other
     * node its full title; repository nodes also get the repository's own icon.
     */
    private static class JSLibrariesTreeCell extends CheckBoxTreeCell<ITitledObject> {
        public JSLibrariesTreeCell() {
            super();
            setConverter(TextUtils.creteStringConverter(o -> {
                TreeItem<ITitledObject> parent = o.getParent();
                return parent != null && parent.getValue() instanceof LoadRepositoriesService.Repository ?
                        (((LoadRepositoriesService.Repository) parent.getValue()).isGithub() ?
                            FilenameUtils.getName(o.getValue().getTitle()) : o.getValue().getTitle() ):
                                o.getValue().getTitle();
            }));
        }

        @Override
        public void updateItem(ITitledObject item, boolean empty) {
            super.updateItem(item, empty);
            if (item instanceof LoadRepositoriesService.Repository) {
                setGraphic(new ImageView(((LoadRepositoriesService.Repository)item).getIcon()));
            }
        }
    }

    /**
     * Rebuilds the top level from the loaded map. New library items start unticked, so GitHub
     * repositories are expanded by checkJavaScriptLibrary when it ticks one of their libraries;
     * other repositories are always expanded.
     */
    private void onLoadRepositories(WorkerStateEvent event) {
        Map<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>> repositories = loadRepoContentService.getValue();
        libTree.getRoot().getChildren().clear();
        repositories.entrySet().forEach(e -> {
            TreeItem repoTreeItem = addRepoTreeItem(e.getKey(), e.getValue());
            repoTreeItem.setExpanded(!e.getKey().isGithub() ||
                    repoTreeItem.getChildren().stream().filter(t -> ((CheckBoxTreeItem)t).isSelected()).count() > 0);
        });
        // Ids from the list that no repository contains are kept as ticked entries under the
        // second top-level node, so they still appear in getSelectedLibraries.
        for(String url : libraries) {
            if (!checkJavaScriptLibrary(url)) {
                getURLTreeItemRoot().getChildren().add(new CheckBoxTreeItem<>(new LoadRepositoriesService.JavaScriptLibrary(url, url), null, true));
            }
        }
    }

    /**
     * Looks through every repository's libraries for this id; a match is ticked and its repository
     * expanded, and the result says whether any match was found.
     */
    private boolean checkJavaScriptLibrary(String id) {
        return libTree.getRoot().getChildren().stream().
                flatMap(r -> r.getChildren().stream())
                .map(js -> (CheckBoxTreeItem)js)
                .filter(js -> ((LoadRepositoriesService.JavaScriptLibrary) js.getValue()).getId().equals(id))
                .peek(js -> js.setSelected(true))
                .peek(js -> js.getParent().setExpanded(true))
                .findFirst().isPresent();
    }

    /**
     * Appends a repository node with a folder icon and one unticked checkbox item per library.
     */
    private TreeItem addRepoTreeItem(LoadRepositoriesService.Repository repo, List<LoadRepositoriesService.JavaScriptLibrary> libs) {
        TreeItem repoTreeItem = new TreeItem<>(repo, new ImageView("/images/toolbar/Folder-16.png"));
        libTree.getRoot().getChildren().add(repoTreeItem);
        libs.forEach(l -> repoTreeItem.getChildren().add(new CheckBoxTreeItem<>(l, null, false)));
        return repoTreeItem;
    }

    /**
     * Walks repositories, then their libraries, collecting the ids of ticked items in tree order.
     */
    public List<String> getSelectedLibraries() {
        List<String> result = new ArrayList<>();
        for (Object repoItem : libTree.getRoot().getChildren()) {
            for (Object obj : ((TreeItem) repoItem).getChildren()) {
                CheckBoxTreeItem libItem = (CheckBoxTreeItem) obj;
                if (libItem.isSelected()) {
                    result.add(((LoadRepositoriesService.JavaScriptLibrary) libItem.getValue()).getId());
                }
            }
        }
        return result;
    }

    public void onAddURL(ActionEvent actionEvent) {
        addURLPopup.show(addButton);
    }

    /**
     * The fetched URL serves as both id and title of the new ticked entry.
     */
    private void onAddURLSucceeded(WorkerStateEvent workerStateEvent) {
        addURLPopup.hide();
        CheckBoxTreeItem libTreeItem = new CheckBoxTreeItem<>(new LoadRepositoriesService.JavaScriptLibrary(addURLService.getValue(),addURLService.getValue()), null, true);
        getURLTreeItemRoot().getChildren().add(libTreeItem);
    }

    /**
     * Needs at least two top-level nodes; with fewer, get(1) throws IndexOutOfBoundsException.
     */
    private TreeItem<ITitledObject> getURLTreeItemRoot() {
        return libTree.getRoot().getChildren().get(1);
    }

    public void onAddRepo(ActionEvent actionEvent) {
        addRepoPopup.show(addButton);
    }

    /**
     * The new repository is shown expanded, then its path is added to the saved set; being a set,
     * an already saved path is not added twice.
     */
    private void onAddRepoSucceeded(WorkerStateEvent event) {
        addRepoPopup.hide();
        TreeItem repoTreeItem = addRepoTreeItem(addRepoService.getValue().getKey(),
                addRepoService.getValue().getValue());
        repoTreeItem.setExpanded(true);
        Set<String> repos = getSavedRepositories();
        repos.add(addRepoService.getValue().getKey().getPath());
        saveRepositories(repos);
    }

    /**
     * After confirmation, removes the node, clears the selection and drops the path from the saved
     * list; the cast relies on the delete button being enabled only for repository nodes.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem<ITitledObject> repoTreeItem = libTree.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("repository.delete_confirmation"), repoTreeItem.getValue().getTitle()));

        if (alert.showAndWait().get() == ButtonType.OK) {
            repoTreeItem.getParent().getChildren().remove(repoTreeItem);
            libTree.getSelectionModel().select(null);
            Set<String> repos = getSavedRepositories();
            repos.remove(((LoadRepositoriesService.Repository) repoTreeItem.getValue()).getPath());
            saveRepositories(repos);
        }
    }

    /**
     * Joins the paths with commas and commits at once, so the change is stored immediately.
     */
    private void saveRepositories(Set<String> repos) {
        Database.DB.mainOptionsString().put("scripts_repositories", CommonUtils.join(",", repos));
        Database.DB.commit();
    }
}
