/*
 * Stores, resolves and exports the files attached to file-valued entry fields. Attached files are
 * copied into a per-library, per-field folder under the app directory and addressed by "ms" URIs;
 * customizeURIForSave makes this copy, and table edits run every URI through it. The code handles
 * three URI forms: plain file URIs, "ms" storage URIs and cloud URIs. The export and script paths
 * turn them into cloud blob URLs when an upload is known, while the inner export turns them into
 * local file URIs, downloading cloud files that have no cached copy. The card editor accepts
 * dropped files up to the server's size limit, and downloads run in a cancellable progress dialog
 * and then open the file.
 */
package com.ixvara.mementofx.fields;

import com.google.common.net.UrlEscapers;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MD5;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.FileFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.mozilla.javascript.Scriptable;

public abstract class FilesFieldControllerBase extends FieldControllerURIBase implements IImportedField {
    /**
     * URI scheme for files copied into the app's own storage; createLocalStorageUri writes it and
     * isLocalStorageUri tests for it.
     */
    public static final String LOCAL_STORAGE_FILE_SCHEME = "ms";
    private static final Logger log = Logger.getLogger(ImageFieldController.class.getName());

    /**
     * Static root shared by every field: a "files" folder in the application directory. All
     * local-storage URIs resolve relative to it.
     */
    public static File getLocalFilesRootDir(){
        return new File(SystemUtils.getAppDir(), "files");
    }

    /**
     * Resolves root/<library hash>/<template hash> and creates it on first use, so callers can
     * write into it at once. For hash values 12345 and -678 the folder is files/12345/-678.
     */
    protected File getLocalFieldFilesDir(EntryField field){
        File dir = new File(getLocalFilesRootDir().getPath()+ File.separator +getLocalFieldFilesPathEndpoint(field, File.separator));
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Joins the hash codes of the template's library UUID and its own UUID with the given
     * separator. The disk path and the "ms" URI both come from here, so they stay in step.
     */
    private String getLocalFieldFilesPathEndpoint(EntryField field, String separator) {
        return String.valueOf(field.getTemplate().getLibUUID().hashCode()) + separator + String.valueOf(field.getTemplate().getUuid().hashCode());
    }

    /**
     * Returns an "ms" URI for the stored copy. A same-named file with identical content is reused
     * without copying, while a differing one sends the copy to a numbered name. The copy keeps the
     * source's modification date.
     */
    protected URI copyFileToLocalStorage(EntryField field, File file) throws IOException {
        File dir = getLocalFieldFilesDir(field);
        File destFile = new File(dir, file.getName());
        if(destFile.exists()){
            if(FileUtils.contentEquals(file, destFile)){//файлы одинаковые
                return createLocalStorageUri(field, destFile);
            }
            else{ //файлы различаются, копируем под другим именем
                destFile = getAlternativeFileName(dir, destFile.getName(), 1);
            }
        }
        FileUtils.copyFile(file, destFile, true);
        return createLocalStorageUri(field, destFile);
    }

    /**
     * Only file URIs that point to existing files the field does not already list as remote files
     * are copied into storage and replaced by an "ms" URI. Any other URI, or a copy that throws,
     * is returned as given, and the failure is only logged.
     */
    @Override
    public URI customizeURIForSave(EntryField field, URI uri) {
        if(isFileUri(uri)){
            File file = new File(uri.getPath());
            if(file.exists()){
                //если удаленого файла нет в БД , то надо скопировть его
                if(field.findRemoteFile(uri.getPath()) == null){
                    try {
                        return copyFileToLocalStorage(field, file);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Can't copy file " + uri.getPath() +" to local storage", e);
                    }
                }
            }
        }
        return uri;
    }

    protected URI createLocalStorageUri(EntryField field, File file){
        return URI.create( LOCAL_STORAGE_FILE_SCHEME +":///"+getLocalFieldFilesPathEndpoint(field, "/")+"/"+ UrlEscapers.urlPathSegmentEscaper().escape(file.getName()));
    }
    protected boolean isFileUri(URI uri){
        return StringUtils.equals(uri.getScheme(), "file");
    }

    protected boolean isLocalStorageUri(URI uri){
        return StringUtils.equals(uri.getScheme(), LOCAL_STORAGE_FILE_SCHEME);
    }
    /**
     * Places the URI's decoded path under the storage root. If the normalized result lies outside
     * the root, or the path cannot be converted, only the last name segment is kept, giving a file
     * directly in the root.
     */
    protected File getFileByLocalStorageUri(URI uri){
        File file = new File(getLocalFilesRootDir().getPath()+ File.separator+uri.getPath());
        try {
            Path rootPath = getLocalFilesRootDir().toPath().toAbsolutePath().normalize();
            if(file.toPath().toAbsolutePath().normalize().startsWith(rootPath)){
                return file;
            }
        } catch (InvalidPathException e) {
            log.log(Level.WARNING, "Invalid local storage path " + uri.getPath(), e);
        }
        return new File(getLocalFilesRootDir(), FilenameUtils.getName(uri.getPath()));
    }

    /**
     * Cloud files are cached in the same per-field folder as copied files, named by the last
     * segment of the cloud path.
     */
    protected File getCloudFileLocalCopy(EntryField field, FieldControllerURIBase.CloudURL cloudURL){
        return new File(getLocalFieldFilesDir(field), FilenameUtils.getName(cloudURL.path));
    }

    /**
     * Tries index, index+1 and so on until a name is free: for "photo.jpg" with photo.1.jpg taken,
     * the result is photo.2.jpg. Nothing is created here; the name is only returned.
     */
    private File getAlternativeFileName(File dir, String originalFileName, int index){
        String newFileName = FilenameUtils.removeExtension(originalFileName)+"."+index+"."+FilenameUtils.getExtension(originalFileName);
        File fileDest = new File(dir, newFileName);
        if(fileDest.exists()){
            return getAlternativeFileName(dir, originalFileName, index+1);
        }
        return fileDest;
    }

    /**
     * Builds upload descriptors for storage files that still exist on disk, skipping other URIs
     * and "ms" URIs whose file is gone. Each descriptor carries the URI path plus the file's MD5
     * and byte length.
     */
    public List<FieldValueModel3.LocalFileModel3> createLocalFileModels(EntryField field){
        return getListURI(field).stream()
                .filter(u-> isLocalStorageUri(u) && getFileByLocalStorageUri(u).exists())
                .map(u-> {
                    FieldValueModel3.LocalFileModel3 lf = new FieldValueModel3.LocalFileModel3(u.getPath());
                    File file = getFileByLocalStorageUri(u);
                    lf.prepare(MD5.getInstance().md5sum(file), file.length());
                    return lf;
                }).collect(Collectors.toList());
    }

    /**
     * If the desktop cannot open the file, falls back to revealing it in the file manager.
     */
    protected void openFile(File file){
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            tryShowFileInExplorer(file);
        }
    }

    /**
     * Acts only on Windows, selecting the file in Explorer; on other systems, and on any error,
     * nothing happens.
     */
    private void tryShowFileInExplorer(File file) {
        try {
            if(System.getProperty("os.name").startsWith("Windows")){
                Runtime.getRuntime().exec("explorer.exe /select,"+file.getPath());
            }
        }
        catch (Exception e){}
    }

    /**
     * Builds the blob URL from the template's library UUID and passes the cloud size for display.
     */
    protected void downloadFile(EntryField field, FieldControllerURIBase.CloudURL cloudURL, File toFile){
        downloadFile(cloudURL.getBlobURL(field.getTemplate().getLibUUID()), cloudURL.getSize(), toFile);
    }

    /**
     * Streams the response into the file on a background task while a progress dialog tracks it.
     * Progress uses the response's content length; the size argument only feeds the "x / y" text.
     * The file is opened on success.
     */
    protected void downloadFile(final String fileUrl, final long size, final File toFile){
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        updateMessage(CommonStrings.getString("please_wait"));

                        // Reuses the helper's shared client rather than building one per download.
                        OkHttpClient client = HttpClientHelper.okClient;
                        Response resp = client.newCall(new Request.Builder()
                                .url(fileUrl).build())
                                .execute();

                        if(resp.isSuccessful()){

                            long contentLength = resp.body().contentLength();

                            try(BufferedInputStream bis = new BufferedInputStream(resp.body().byteStream());
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toFile), 1024)){
                                int read;
                                int totalRead = 0;
                                byte[] data = new byte[1024];

                                // Cancellation is checked once per 1024-byte chunk, so it takes
                                // effect within one read.
                                while((read = bis.read(data, 0, 1024)) > 0 && !isCancelled()) {
                                    totalRead += read;
                                    bos.write(data, 0, read);

                                    updateProgress(totalRead, contentLength);
                                    updateMessage(FileUtils.byteCountToDisplaySize(totalRead)+" / "+FileUtils.byteCountToDisplaySize(size));
                                }
                            }
                            // A cancelled download stops early and its incomplete file is removed
                            // here.
                            if(isCancelled()) {
                                toFile.delete();
                            }
                        }
                        return null;
                    }
                };
            }
        };

        ProgressDialog progress = new ProgressDialog(service);
        progress.setTitle(CommonStrings.getString("file.downloading"));
        progress.setHeaderText(toFile.getName());
        // Adds a Cancel button; closing the dialog fires the close request below, which cancels
        // the service.
        progress.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        progress.setOnCloseRequest(event -> service.cancel());
        service.setOnSucceeded(event -> openFile(toFile));
        // A download that failed midway leaves no partial file behind either.
        service.setOnFailed(event -> FileUtils.deleteQuietly(toFile));
        service.start();
    }

    /**
     * The warning names the file with its readable size, such as "video.mp4 (120 MB)", and gives
     * the limit in the same format.
     */
    protected void showBigFileLimitDialog(File file, long maxFileLength){
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.WARNING, file.getName());
        alert.setContentText(String.format(CommonStrings.getString("file.max_size_limit_message"),
                file.getName() + " (" + FileUtils.byteCountToDisplaySize(file.length()) +")" ,
                FileUtils.byteCountToDisplaySize(maxFileLength)));
        alert.showAndWait();
    }

    /**
     * The limit comes from the current server profile. A file strictly larger is refused with the
     * dialog and not added; one exactly at the limit is accepted.
     */
    protected void addFile(EntryField field, Pane childPane, File file){
        if(file.length() > MementoApp.app.getMementoServerProfile().maxOneFileSize){
            showBigFileLimitDialog(file, MementoApp.app.getMementoServerProfile().maxOneFileSize);
        }
        else{
            addFileToChildPane(field, childPane, file);
        }
    }

    /**
     * Passes the current child count as the index, so the new node goes at the end.
     */
    protected void addFileToChildPane(EntryField field, Pane childPane, File file) {
        ObservableList<Node> nodes = getChildContainerNodes(childPane);
        nodes.add(createCardEditNode(field, file.toURI(), childPane, nodes.size()));
    }

    /**
     * Wraps the superclass editor with drag-and-drop handlers for files.
     */
    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Node node = super.createCardEdit(field, parent);
        optionFilesDrag(field, node);
        return node;
    }

    /**
     * Drag-over accepts a LINK transfer only when the dragboard holds files that isFilesSupported
     * approves. A drop adds each file through addFile, so the size limit still applies per file.
     * The drop reports success whenever files were present, even if some were refused.
     */
    private void optionFilesDrag(final EntryField field, final Node node){
        node.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if(db.hasFiles() && isFilesSupported(db.getFiles())){
                event.acceptTransferModes(TransferMode.LINK);
            }
            else{
                event.consume();
            }
        });

        node.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if(db.hasFiles()) {
                success = true;
                for(File file:db.getFiles()) {
                    addFile(field, findChildContainer(node), file);
                }
            }
            event.setDropCompleted(success);
            event.consume();

        });
    }

    /**
     * Accepts any list; it is protected so that a subclass can narrow which drags are accepted.
     */
    protected boolean isFilesSupported(List<File> files){
        return true;
    }

    /**
     * Returns null when probing throws; Files.probeContentType also returns null when it cannot
     * determine the type.
     */
    protected String getFileContentType(File file){
        try {
            return Files.probeContentType(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each URI is mapped by getCloudExportValue and the results are joined with commas.
     */
    @Override
    public IFieldExporter getExporter() {
        return (field, options) -> ((FilesFieldControllerBase) field.getController()).getListURI(field).stream()
                .map(uri -> getCloudExportValue(field, uri))
                .collect(Collectors.joining(","));
    }

    /**
     * Picks the first case that applies. A cloud URI becomes its blob URL, and a path the field
     * records as a remote file becomes that file's blob URL. An "ms" URI becomes a blob URL if the
     * database holds an upload id for its local path, and otherwise the local path itself.
     * Anything else is returned as the URI string.
     */
    public String getCloudExportValue(EntryField field, URI uri) {
        if(isCloudUri(uri)){
            return new CloudURL(uri).getBlobURL(field.getLibUUID());
        }
        else{
            FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(uri.getPath());
            if(rf != null){
                return new CloudURL(rf).getBlobURL(field.getLibUUID());
            }
            else if(isLocalStorageUri(uri)){
                File localFile = getFileByLocalStorageUri(uri);
                Long cloudFileId = Database.DB.uploadedFilesIds(field.getLibUUID(), field.getNumber()).get(localFile.getPath());
                return cloudFileId != null ? new CloudURL(localFile.getPath(), cloudFileId)
                        .getBlobURL(field.getLibUUID()) : localFile.getPath();
            }
        }
        return uri.toString();
    }

    /**
     * Scripts get the same values as the export, as a list instead of a joined string.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return new ScriptableList(scope,
                getListURI(field).stream()
                        .map(uri ->  getCloudExportValue(field, uri))
                        .collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new FileFieldParser();
    }

    /**
     * Turns an IOException into a logged null, which the inner exporter filters out.
     */
    private URI getLocalCopyURISafe(EntryField field, URI uri){
        try {
            return getLocalCopyURI(field, uri);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't get local copy uri for  "+uri.toString(), e);
        }
        return null;
    }

    /**
     * Resolves a URI to a file URI of a copy on this machine, or to null. A file URI is first
     * swapped for its cloud URI when getCloudUri gives one; without one it matches no branch below
     * and yields null. Missing cloud files are downloaded synchronously into the per-field folder,
     * and a failed download removes the partial file and returns null. An "ms" URI whose file is
     * missing falls back to its cloud counterpart.
     */
    public URI getLocalCopyURI(EntryField field, URI uri) throws IOException {
        if(isFileUri(uri)){
            URI cloudUri =  getCloudUri(field, uri);
            if(cloudUri != null){
                uri = cloudUri;
            }
        }

        //если ссылка на облако
        if(isCloudUri(uri)){
            CloudURL cloudURL = new CloudURL(uri);
            File file = getCloudFileLocalCopy(field, cloudURL);
            if(!file.exists()){
                final String cloudURLBlobURL = cloudURL.getBlobURL(field.getTemplate().getLibUUID());

                try{
                    log.log(Level.INFO, "Begin download cloud file from "+cloudURLBlobURL +" to "+file.getPath());
                    FileUtils.copyURLToFile(new URL(cloudURLBlobURL), file);
                }
                catch (IOException ex){
                    log.log(Level.WARNING, "Can't download file from "+cloudURLBlobURL, ex);
                    FileUtils.deleteQuietly(file);
                    return null;
                }
            }
            return file.toURI();
        }
        else if(isLocalStorageUri(uri)){
            File storageFile = getFileByLocalStorageUri(uri);
            if(storageFile.exists()){
                return storageFile.toURI();
            }
            else{
                URI cloudUri = getCloudUri(field, uri);
                if(cloudUri != null){
                    return getLocalCopyURI(field, cloudUri);
                }
                else{
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Lists local file URIs, downloading cloud files as needed and dropping URIs that cannot be
     * resolved.
     */
    @Override
    public IFieldExporter getInnerExporter() {
        return (field, options) -> ((FilesFieldControllerBase) field.getController()).getListURI(field).stream()
                .map(uri -> getLocalCopyURISafe(field, uri))
                .filter(Objects::nonNull)
                .map(URI::toString)
                .collect(Collectors.joining(","));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value){
        Pane childPane = findChildContainer(node);
        childPane.getChildren().clear();
        if(value instanceof String){
            if(value.toString().contains(",")){
                Arrays.stream(value.toString().split(","))
                        .forEach(s -> childPane.getChildren().add(createCardEditNode(field, s.trim(), childPane)));
            }
            else {
                childPane.getChildren().add(createCardEditNode(field, value.toString(), childPane));
            }
        }
    }

    /**
     * URI.create throws IllegalArgumentException for a string that is not a valid URI. The node is
     * appended at the current end.
     */
    protected Node createCardEditNode(EntryField field, String encodedContent, Pane childPane){
        return createCardEditNode(field, URI.create(encodedContent), childPane, childPane.getChildren().size());
    }

    /**
     * File fields opt out of uniqueness, read-only mode and prefill; those three flags are all
     * false.
     */
    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    /**
     * Cells hold the field's URI list. On commit each URI goes through customizeURIForSave, so
     * file URIs edited in the table are copied into storage before saving.
     */
    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<List<URI>> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(param -> new SimpleObjectProperty(getListURI(param.getValue().getField(field.getUuid()))));
        column.setCellFactory((p) -> createTableCell(field));
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field,
                (uris, inst) -> saveURI(inst, uris.stream().map(u -> customizeURIForSave(inst, u)) ) ));
        return column;
    }

    /**
     * Subclasses supply the cell that renders and edits the URI list.
     */
    protected abstract FileTableCell<com.ixvara.mementofx.db.models.Entry> createTableCell(FieldTemplate field);

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public boolean isSupportPrefill() {
        return false;
    }
}
