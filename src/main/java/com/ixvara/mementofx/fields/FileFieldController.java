/*
 * A file field that shows each stored URI as a button labelled with the file name and opens the
 * file when clicked. Edit rows add a delete button to that view button and keep their URI as user
 * data, which the base class reads back on save. The choose button opens a multi-file chooser and
 * hands each chosen file to addFile. Opening works out whether a URI is a cloud, local-storage or
 * plain file URI, and may download a cloud file first. Search indexing uses the file names, and
 * the field does not sort entries.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;

public class FileFieldController extends FilesFieldControllerBase implements IIndexField {
    private final static Logger log = Logger.getLogger(FileFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.file";
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // Each edit row is the view button followed by a delete button, so a row opens its file
        // the same way the view card does.
        HBox hbox = new HBox(3);
        hbox.setAlignment(Pos.CENTER_LEFT);

        Node viewNode = createCardViewNode(field, uri, parent, index);
        hbox.getChildren().add(viewNode);

        Button deleteButton = new Button("", new ImageView("/images/toolbar/delete-16.png"));
        deleteButton.getStyleClass().add("transparent-button");
        deleteButton.setOnAction(event -> deleteCardEditNode(parent, hbox));
        hbox.getChildren().add(deleteButton);

        // getCurrentEditUriStream reads this user data on save; it is the value saved for this
        // row.
        hbox.setUserData(uri);

        HBox.setHgrow(deleteButton, Priority.ALWAYS);

        setEditWidth(field, hbox);
        return hbox;
    }

    @Override
    protected String getStringValue(URI uri) {
        // Only the last path segment is shown; a cloud URL with p=/docs/a.pdf displays as "a.pdf".
        return FilenameUtils.getName(getFilePath(uri));
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        Button button = new Button(FilenameUtils.getName(getFilePath(uri)), new ImageView("/images/toolbar/attach-16.png"));
        button.setAlignment(Pos.CENTER_LEFT);
        button.setOnAction(event -> opeFile(field, uri));
        return button;
    }

    /**
     * A file URI is first replaced by its cloud URI when the field has a matching remote file. A
     * cloud file opens from its local copy, or is downloaded when that copy is missing. A missing
     * local-storage file falls back to the cloud URI; the recursive call then takes the cloud
     * branch, so it goes only one level deep. Any other file URI opens that file.
     */
    private void opeFile(EntryField field, URI uri) {
        if (isFileUri(uri)) {
            URI cloudUri = getCloudUri(field, uri);
            if (cloudUri != null) {
                uri = cloudUri;
            }
        }

        if (isCloudUri(uri)) {
            FieldControllerURIBase.CloudURL cloudURL = new FieldControllerURIBase.CloudURL(uri);
            File file = getCloudFileLocalCopy(field, cloudURL);
            if (file.exists()) {
                openFile(file);
            } else {
                downloadFile(field, cloudURL, file);
            }
        } else if (isLocalStorageUri(uri)) {
            File file = getFileByLocalStorageUri(uri);
            if (file.exists()) {
                openFile(file);
            } else {
                URI cloudUri = getCloudUri(field, uri);
                if (cloudUri != null) {
                    opeFile(field, cloudUri);
                }

            }
        } else if (isFileUri(uri)) {
            openFile(new File(uri));
        }
    }

    private String getFilePath(URI uri) {
        // Cloud URIs take the p parameter, local-storage URIs the path of their resolved file, and
        // other URIs their plain path.
        return isCloudUri(uri) ? new FieldControllerURIBase.CloudURL(uri).path : (isLocalStorageUri(uri) ? getFileByLocalStorageUri(uri).getPath() : uri.getPath());
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button choiceFileButton = new Button(CommonStrings.getString("choose"));
        choiceFileButton.setOnAction(event -> openChoiceFileDialog(field, parent));
        choiceFileButton.setMinWidth(110);
        return choiceFileButton;
    }

    private void openChoiceFileDialog(EntryField field, Pane parent) {
        List<File> selectedFiles = openChoiceFileDialog(parent);
        // parent is the outer edit container, so the rows pane is found by its id inside it.
        Pane childPane = findChildContainer(parent);
        for (File file : selectedFiles) {
            addFile(field, childPane, file);
        }
    }

    protected List<File> openChoiceFileDialog(Node parent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("file.chooser_dialog_title"));
        // The dialog always starts in the user's home directory before the customization hook
        // runs.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        customizeFileChooser(fileChooser);
        List<File> files = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        // showOpenMultipleDialog returns null when the dialog is cancelled, and this turns that
        // into an empty list, so no file is added.
        return ListUtils.emptyIfNull(files);
    }

    /**
     * Left empty here; subclasses override it to restrict or adjust the chooser.
     */
    protected void customizeFileChooser(FileChooser fileChooser) {

    }

    @Override
    public String getCode() {
        return "ft_file";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public int compare(EntryField o1, EntryField o2) {
        // All values compare equal, which matches isSorted returning false.
        return 0;
    }

    @Override
    public String getIndexValue(EntryField field) {
        // File names are joined with single spaces for search; two files give "a.pdf b.txt".
        return getListURI(field).stream().map(u -> FilenameUtils.getName(getFilePath(u)))
                .collect(Collectors.joining(" "));
    }

    @Override
    protected FileTableCell<Entry> createTableCell(final FieldTemplate field) {
        // The table cell opens a file through the entry's field found by the template uuid, and
        // turns each chosen file into a file: URI.
        return new FileTableCell<>(TextUtils.creteStringConverter(this::getStringValue),
                (e, u, n) -> this.opeFile(e.getField(field.getUuid()), u),
                cell -> openChoiceFileDialog(cell).stream().map(File::toURI).collect(Collectors.toList()));
    }
}
