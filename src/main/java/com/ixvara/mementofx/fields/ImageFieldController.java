/*
 * Implements the image field type: it renders an entry's image URIs as a card view, an editable
 * card, table cells, thumbnails, report output and search-index text. Card views show a Pagination
 * when the template orientation is horizontal and there is more than one image; otherwise they
 * defer to the base layout. Each image node is a VBox holding an ImageView and optionally a
 * caption Label with id "image_caption_label". createCaptionLabel, editImageCaption and
 * saveCardEdit all rely on that id, and saveCardEdit stores captions in ImageFieldAttributes keyed
 * by the node's position. getDisplayImageURL turns cloud, file and local-storage URIs into
 * loadable URLs for every view.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.ImageReportFormatter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.ImagePaginatorPane;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.ui.table.ImageTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.collections4.ListUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class ImageFieldController extends FilesFieldControllerBase implements IIndexField {

    private static final Logger log = Logger.getLogger(ImageFieldController.class.getName());

    @Override
    public String getTitle(){
        return "field.type.image";
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Pagination only applies when the orientation is horizontal and there are at least two
        // URIs; a single image or a vertical layout goes to the base implementation.
        boolean horizontal = isHorizontal(field);
        List<URI> uris = getListURI(field);
        if (horizontal && uris.size() > 1){
            Pagination pagination = new Pagination(uris.size());
            pagination.getStyleClass().add("image-pagination");
            // Pages are built lazily by index, so the page index doubles as the caption index
            // passed to createCardViewNode.
            pagination.setPageFactory(index -> createCardViewNode(field, uris.get(index), parent, index));
            return pagination;
        }
        else{
            return super.createCardView(field, parent);
        }
    }

    private boolean isHorizontal(EntryField field) {
        // ImageJsonOption starts with orientation set to VERTICAL (1), so only an explicitly
        // stored 0 makes the layout horizontal.
        return getImageJsonOptions(field.getTemplate()).orientation == ImageJsonOption.HORIZONTAL;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        // The view is 383 px wide, and createImageViewNode asks for images twice that width (766)
        // so they stay sharp when scaled down.
        int size = 383;
        return createImageViewNode(field, uri, index, size);
    }

    @NotNull
    private Node createImageViewNode(EntryField field, URI uri, int index, int size) {
        // The size pattern is the doubled width as text, e.g. "766" for size 383;
        // getDisplayImageURL only uses it when building cloud URLs.
        final String imageURL =  getDisplayImageURL(String.valueOf(size * 2), field, uri);
        VBox imagePane = new VBox();
        imagePane.setFillWidth(true);
        imagePane.setPrefWidth(size);
        final ImageView imageView = new ImageView();
        // The ImageView is 10 px narrower than its pane, for example 373 px in a 383 px card,
        // leaving a small margin.
        imageView.setFitWidth(size - 10);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(false);
        if (isHorizontal(field)){
            imagePane.setAlignment(Pos.CENTER);
        }
        // The ImageSize has a target width of size*2 and a height of 0; on failure the listener
        // replaces the pane's contents with an error message.
        ImageLoader.getInstance().displayImage(imageURL, imageView, new ImageSize(size * 2, 0), createImageLoadingListener(imagePane));
        imagePane.getChildren().add(imageView);
        // A null size pattern means the double-click opens the URL without a size hint, i.e. the
        // full image rather than the scaled one.
        String fullImageURL = getDisplayImageURL(null, field, uri);
        imageView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2){
                showFullImage(fullImageURL);
            }
        });
        // Captions are looked up by the image's position, so index must match the key saveCardEdit
        // wrote; a missing caption yields null and no label.
        final String caption = getImageCaptions((ImageFieldAttributes) field.getAttribute(), index);
        if (!CommonUtils.isEmpty(caption)){
            imagePane.getChildren().add(createCaptionLabel(caption));
        }
        return imagePane;
    }

    /**
     * The id set here is what editImageCaption and saveCardEdit look up, so renaming it would
     * silently drop caption edits and saved captions.
     */
    private Node createCaptionLabel(String caption) {
        Label label = new Label(caption);
        label.setId("image_caption_label");
        label.setWrapText(true);
        label.setStyle("-fx-font-size:14;");
        label.setPrefWidth(263d);
        return label;
    }

    private String getImageCaptions(ImageFieldAttributes attr, int index) {
        // Returns null when the field has no attributes or when the HashMap has no entry for this
        // index.
        return (attr != null) ? attr.captions.get(index) : null;
    }

    private ImageLoadingListener createImageLoadingListener(VBox imagePane) {
        return new SimpleImageLoadingListener(){
            @Override
            public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) {
                // The UI change is queued with Platform.runLater, so the scene graph is modified
                // only on the JavaFX application thread.
                Platform.runLater(() -> {
                    Label text = new Label(imageUri + "\n" + failReason.getType().name());
                    text.setGraphic(new ImageView("/images/ui/load_image_error.png"));
                    text.setWrapText(true);
                    HBox errorMessageNode = new HBox(text);
                    // setAll discards the ImageView and any caption label, leaving only the error
                    // row with the URI and failure type.
                    imagePane.getChildren().setAll(errorMessageNode);
                });
            }
        };
    }

    private boolean isRemoteImage(String url){
        return url.startsWith("http:") || url.startsWith("https:");
    }

    private void showFullImage(String url) {
        System.out.println("image " + url);
        
        // Only HTTP(S) and FILE schemes are handled; a URL with any other scheme is ignored here.
        Scheme scheme = Scheme.ofUri(url);
        if (scheme == Scheme.HTTP || scheme == Scheme.HTTPS){
            //try to find original image in cache
            final File originalDir = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "original");
            if (!originalDir.exists()){
                originalDir.mkdirs();
            }
            final File cacheFile = new File(originalDir, new Md5FileNameGenerator().generate(url) + ".jpg");
            if (cacheFile.exists()){
                openFile(cacheFile);
            }
            else{
                downloadFile(url, 0, cacheFile);
            }
        }
        else if (scheme == Scheme.FILE){
            // Scheme.FILE.crop strips the file scheme prefix, leaving a plain path for the File.
            openFile(new File(Scheme.FILE.crop(url)));
        }
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // Edit cards use a 263 px width, which matches the caption label's preferred width; the
        // URI is stored as user data on the returned pane.
        Pane imagePane = (Pane) createImageViewNode(field, uri,index,  263);
        imagePane.setUserData(uri);
        addContextMenu(parent, imagePane);
        return imagePane;
    }

    @Override
    protected ObservableList<Node> getChildContainerNodes(Pane childContainer) {
        // A horizontal edit container is an ImagePaginatorPane whose image nodes are held in its
        // page list, not in its children, so both lookup and saving must go through this method.
        return (childContainer instanceof ImagePaginatorPane) ? ((ImagePaginatorPane) childContainer).getPageNodesList() : super.getChildContainerNodes(childContainer);
    }

    @Override
    protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = super.createEditContextMenu(parent, editNode);

        //create edit caption menu item
        MenuItem captionItem = new MenuItem(CommonStrings.getString("image.caption") + "...");
        captionItem.setOnAction(event -> editImageCaption(editNode));
        // The caption item is inserted at index 0 so it is the first entry in the menu.
        contextMenu.getItems().add(0, captionItem);

        return contextMenu;
    }

    private void editImageCaption(Node editNode) {
        final Label captionLabel = (Label) editNode.lookup("#image_caption_label");

        final TextInputDialog dialog = new TextInputDialog(captionLabel != null ? captionLabel.getText() : "");

        dialog.setGraphic(null);
        dialog.setTitle(CommonStrings.getString("image.caption"));
        dialog.setContentText(CommonStrings.getString("image.caption"));
        dialog.setHeaderText(null);
        dialog.setResizable(true);
        dialog.getDialogPane().setPrefWidth(300);

        Optional<String> result =  dialog.showAndWait();
        // Cancelling the dialog leaves the caption untouched; accepting an empty string still sets
        // or creates a label, which saveCardEdit then stores as an empty caption.
        if (!result.isPresent()){
            return;
        }

        // The edit node is the VBox from createImageViewNode, so the new label is appended below
        // the image just like a loaded caption.
        if (captionLabel == null){
            ((Pane)editNode).getChildren().add(createCaptionLabel(result.get()));
        }
        else{
            captionLabel.setText(result.get());
        }

    }

    @Override
    protected Pane createCardEditChildContainerInt(EntryField field) {
        // Horizontal templates edit in a paginator; vertical ones use a FlowPane with 5 px gaps
        // that wraps at the field's default edit width.
        if (isHorizontal(field)){
            return new ImagePaginatorPane();
        } else {
            FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            pane.setPrefWrapLength(getEditWidthDefault(field));
            return pane;
        }
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, final Pane parent) {
        Button choiceImageButton = new Button(CommonStrings.getString("choose"));
        choiceImageButton.setMinWidth(110);
        choiceImageButton.setOnAction(event -> openChoiceImageDialog(field, parent));
        return choiceImageButton;
    }

    private void openChoiceImageDialog(EntryField field, Pane parent) {
        // The chooser returns an empty list on cancel, so nothing is added; each chosen file is
        // appended to the child container through addFile.
        final List<File> selectedFiles = openChoiceImageDialog(parent);
        Pane childPane = findChildContainer(parent);
        for (File file : selectedFiles) {
            addFile(field, childPane, file);
        }
    }

    private List<File> openChoiceImageDialog(Node parent) {
        FileChooser fileChooser = createChoiceImageDialog();
        List<File> files = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        // showOpenMultipleDialog returns null when the user cancels, which emptyIfNull turns into
        // an empty list.
        return ListUtils.emptyIfNull(files);
    }

    @NotNull
    private FileChooser createChoiceImageDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif"),
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.all"), "*.*"));
        return fileChooser;
    }

    /**
     * Cloud URIs become cloud URLs scoped to the template's library UUID. File URIs use their path
     * to find a matching remote file and fall back to the file URL if none is found. Local-storage
     * URIs resolve to the stored file if it exists, or else retry with the field's cloud URI.
     */
    private String getDisplayImageURL(String sizePattern, EntryField field, URI uri) {
        if (isCloudUri(uri)){
            return new CloudURL(uri).getURL(sizePattern, field.getTemplate().getLibUUID());
         }
        else if (isFileUri(uri)){ //data is in field object
            String imageURL = uri.getPath();
            FieldValueModel3.RemoteFileModel3 remoteFile = field.findRemoteFile(imageURL);
            if (remoteFile != null){
                return new CloudURL(remoteFile).getURL(sizePattern, field.getTemplate().getLibUUID());
            }
        }
        else if (isLocalStorageUri(uri)){
            File storageFile = getFileByLocalStorageUri(uri);
            if (storageFile.exists()){
                // The local file's own file URI replaces the storage URI and flows into the final
                // return below.
                uri = storageFile.toURI();
            }
            else {
                URI cloudUri = getCloudUri(field, uri);
                if (cloudUri != null){
                    return getDisplayImageURL(sizePattern, field, cloudUri);
                }
            }
        }

        // File URLs are decoded with decodeURLSafe so escapes such as %20 are turned back into
        // characters; all other schemes are returned unchanged.
        return "file".equals(uri.getScheme()) ? URIUtils.decodeURLSafe(uri.toString()) : uri.toString();
    }

    @Override
    public String getCode() {
        return "ft_img";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldControllerBase.FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public boolean isSorted() {
        // Image fields cannot be sorted or grouped, and compare treats every pair as equal.
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getListThumbURI(EntryField field) {
        List<URI> uris = getListURI(field);
        // An empty URI list or a null first URI means the entry has no thumbnail.
        if (uris.size() == 0 || uris.get(0) == null){
            return null;
        }
        return getThumbURI(field, uris.get(0), 96);
    }

    @NotNull
    private String getThumbURI(EntryField field, URI uri, int size) {
        // The size pattern adds a "-c" suffix, e.g. size 96 gives "96-c".
        String displayURL = getDisplayImageURL(size + "-c", field, uri);
        //adjust thumbnail size for known image hosts
        if (displayURL.startsWith("https://books.google.ru")){
            return displayURL + "&zoom=1";
        }
        else if (displayURL.startsWith("http://coverartarchive.org/release/")){
            return displayURL + "-250";
        }
        return displayURL;
    }

    public List<String> getDisplayImageURLs(EntryField field){
        return getDisplayImageURLs(field, null);
    }

    public List<String> getDisplayImageURLs(EntryField field, String sizePattern){
        // Null URIs are skipped, so the result may be shorter than the URI list.
        return getListURI(field).stream().filter(Objects::nonNull).map(uri -> getDisplayImageURL(sizePattern, field, uri)).collect(Collectors.toList());
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_ICON};
    }

    @Override
    protected boolean isFilesSupported(List<File> files) {
        // Every file needs a content type containing "image"; one unknown (null) type rejects the
        // whole batch, while an empty list passes.
        for (File file : files) {
            String ct = getFileContentType(file);
            if (ct == null || !ct.contains("image")){
                return false;
            }
        }
        return true;
    }

    @Override
    protected Class<?> getAttributesClass() {
        return ImageFieldAttributes.class;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The base save runs first; captions are then collected from the same child nodes.
        super.saveCardEdit(node, field);

        ObservableList<Node> childNodes = getChildContainerNodes(node);
        ImageFieldAttributes attributes = new ImageFieldAttributes();
        // The caption key is the node's position, e.g. three images with a caption only on the
        // second give {1: text}, so reordering nodes moves captions with them.
        for (int i = 0; i < childNodes.size(); i++) {
            Label captionLabel = (Label) childNodes.get(i).lookup("#image_caption_label");
            if (captionLabel != null){
                attributes.captions.put(i, captionLabel.getText());
            }
        }
        // Fields with no caption labels get null attributes instead of an empty map.
        field.setAttributes(attributes.captions.size() > 0 ? attributes : null);
    }

    public ImageJsonOption getImageJsonOptions(FieldTemplate template){
        // The cast relies on getJsonOptionsClass returning ImageJsonOption.class.
        return (ImageJsonOption) super.getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return ImageJsonOption.class;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Selecting an orientation reloads the template options, sets the new value and saves
        // them; labels come from "field.property.orientation." plus 0 or 1.
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("orientation", int.class, getImageJsonOptions(template).orientation,
                        orientation -> saveJsonOptions(template, getImageJsonOptions(template).setOrientation((int) orientation)),
                        FXCollections.observableArrayList(ImageJsonOption.HORIZONTAL, ImageJsonOption.VERTICAL),
                        TextUtils.creteStringConverter(value -> CommonStrings.getString("field.property.orientation." + value))))
                .build();
    }

    /**
     * Per-template JSON options holding the orientation; setOrientation returns this so it can be
     * chained into saveJsonOptions.
     */
    public static class ImageJsonOption extends FieldControllerURIBase.URIBaseFieldJsonOptionsBase {
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL   = 1;
        public int orientation = VERTICAL;

        public ImageJsonOption setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new ImageReportFormatter();
    }

    /**
     * Maps each image's position within the field to its caption; only indexes that have a caption
     * are present.
     */
    public static class ImageFieldAttributes {
        public HashMap<Integer, String> captions = new HashMap<>();
    }

    @Override
    protected Node createCardEditNode(EntryField field, String encodedContent, Pane childPane) {
        // The encoded form "uri\ncaption", e.g. "file:/a.jpg\nSunset", yields a node for the URI
        // plus a "Sunset" label; lines after the second are ignored.
        if (encodedContent.contains("\n")){
            String[] parts = encodedContent.split("\n");
            // The current child count becomes the index, so the new node is treated as the last
            // image.
            Node node = createCardEditNode(field, URI.create(parts[0]), childPane, childPane.getChildren().size());
            if (parts.length > 1 && !CommonUtils.isEmpty(parts[1])){
                ((Pane)node).getChildren().add(createCaptionLabel(parts[1]));
            }
            return node;
        }

        return createCardEditNode(field, URI.create(encodedContent), childPane, childPane.getChildren().size());
    }

    @Override
    public String getIndexValue(EntryField field) {
        // Only captions for indexes 0 through URI count minus 1 are indexed, e.g. captions {0:"a",
        // 2:"c"} with three URIs give "a c"; no attributes gives null.
        ImageFieldAttributes attr = (ImageFieldAttributes) field.getAttribute();
        if (attr == null){
            return null;
        }
        return IntStream.range(0, getListURI(field).size())
                .mapToObj(attr.captions::get)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" "));

    }

    @Override
    protected FileTableCell<Entry> createTableCell(FieldTemplate field) {
        // Table cells open the full image for the entry's field, turn the chooser result into
        // URIs, and build thumbnails through getThumbURI with the cell's requested size.
        return new ImageTableCell<>(TextUtils.creteStringConverter(this::getStringValue),
                (entry, uri, anchor) -> showFullImage(getDisplayImageURL(null, entry.getField(field.getUuid()), uri)),
                cell -> openChoiceImageDialog(cell).stream().map(File::toURI).collect(Collectors.toList()),
                (entry, uri, size) -> getThumbURI(entry.getField(field.getUuid()), uri, size));
    }

}
