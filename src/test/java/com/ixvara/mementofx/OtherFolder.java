/*
 * Runs a second copy of the program in a child JVM with its own user.home, which gives it a
 * separate data folder on the same cloud server, and lets a test drive it one line at a time. On
 * the parent side, signedIn starts the process and waits for the first reply, and run sends each
 * command and reads its reply. On the child side, main signs in and then loops: it reads a
 * tab-separated line, passes it to command and writes exactly one prefixed reply line. close sends
 * quit, waits for the process to end and deletes the temporary home.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.droidbase.utils.MD5;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.DownloadLibraryService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

/**
 * A second program data folder on the same stand-in server, as a second machine: the program
 * started in its own JVM with its own home, signed in through its login view, then driven by
 * commands (tab-separated words on its standard input, one answer line each) that run the
 * program's own services there.
 */
final class OtherFolder implements AutoCloseable {

    /**
     * These prefixes mark a line on the child's standard output as a reply. answer() skips every
     * other line, so stray output is never taken for a reply.
     */
    private static final String ANSWER = "=> ";
    private static final String FAILED = "=! ";

    /**
     * The child process and its temporary user.home; close deletes the home.
     */
    private final Process process;
    private final Path home;
    private final PrintWriter commands;
    private final BufferedReader answers;

    private OtherFolder(Process process, Path home) {
        this.process = process;
        this.home = home;
        // Autoflush is on so each println reaches the child at once. Without it, run would block
        // waiting for a reply to a command still sitting in the buffer.
        commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        answers = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** The program in a new data folder, signed in as login (password ProgramDriver.PASSWORD). */
    static OtherFolder signedIn(String login) throws Exception {
        Path home = Files.createTempDirectory("other-folder");
        // Under Maven Surefire the test class path is given in surefire.test.class.path, which can
        // differ from java.class.path; otherwise the JVM's own class path is passed on.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs headless Monocle with software rendering, so it needs no display. Its
        // user.home is the new temporary folder, and it receives the cloud host:port and the login
        // as arguments. The export flag opens sun.util.locale.provider to unnamed modules.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.util.locale.provider=ALL-UNNAMED",
                "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless", "-Dprism.order=sw", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", classPath, OtherFolder.class.getName(), ProgramDriver.cloudHost(), login));
        // The child sends all its ordinary output to standard error, and that stream goes to
        // program.log inside the home, so the log is deleted with the home.
        Process process = new ProcessBuilder(command)
                .redirectError(home.resolve("program.log").toFile())
                .start();
        OtherFolder folder = new OtherFolder(process, home);
        // Blocks until the child reports it has signed in, or throws if the child failed or
        // exited. The folder is returned only once it is ready.
        folder.answer();
        return folder;
    }

    /** Runs one command there; its answer, or an AssertionError with what failed. */
    String run(String... words) throws IOException {
        // Words are joined with tabs, so no word may itself contain a tab or a line break.
        commands.println(String.join("\t", words));
        return answer();
    }

    private String answer() throws IOException {
        String line;
        // Reads until a reply line arrives. A null from readLine means the child closed its
        // output, so the loop ends with the "program ended" error.
        while ((line = answers.readLine()) != null) {
            if (line.startsWith(ANSWER)) {
                return line.substring(ANSWER.length());
            }
            if (line.startsWith(FAILED)) {
                throw new AssertionError("the other data folder: " + line.substring(FAILED.length()));
            }
        }
        throw new AssertionError("the other data folder's program ended");
    }

    @Override
    public void close() throws Exception {
        // quit ends the child's command loop, after which it calls System.exit(0). If it has not
        // ended within 20 seconds it is killed, and only then is the home deleted.
        commands.println("quit");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        FileUtils.deleteQuietly(home.toFile());
    }

    // ---- the other JVM

    private static LibraryOperationEvent lastStatus;

    /**
     * Child entry point: args[0] is the cloud host:port and args[1] the login.
     */
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        System.setOut(System.err); // only answers go to standard output
        try {
            // Sets up the program's database in this home, then saves the private-server settings
            // from args[0] before signing in through the login view.
            TestApp.database();
            fx(() -> {
                MementoClientSettings settings = new MementoClientSettings(MementoApp.app.getUserConfig());
                settings.privateServer.set(true);
                settings.privateServerHost.set(args[0]);
                settings.save();
                return null;
            });
            // Signs in with ProgramDriver.PASSWORD and waits for the main window. The first reply,
            // which the parent's signedIn waits for, is written only after that.
            ProgramDriver.signedIn(args[1]);
            out.println(ANSWER + "signed in");
        } catch (Throwable e) {
            e.printStackTrace();
            out.println(FAILED + e);
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The loop ends on quit or when the parent closes the pipe, and every command gets exactly
        // one reply line.
        while ((line = in.readLine()) != null && !line.equals("quit")) {
            try {
                // Line breaks in a reply become spaces so the reply stays one line for the
                // parent's readLine.
                out.println(ANSWER + command(line.split("\t")).replace('\n', ' '));
            } catch (Throwable e) {
                e.printStackTrace();
                out.println(FAILED + e);
            }
        }
        System.exit(0);
    }

    private static String command(String[] a) throws Exception {
        // a[1] is the library identifier in every command that has one. library is null when no
        // identifier is given or when the identifier is not in the local database.
        LocalLibrary library = a.length > 1 ? Database.DB.libraries().get(a[1]) : null;
        switch (a[0]) {
            case "pull": // pull LIB: downloads the library the first time, later pulls it
                // A library not yet held locally is looked up in the cloud list by UUID and
                // downloaded. The service is created and started on the FX thread, and its state
                // is polled until SUCCEEDED.
                if (library == null) {
                    LibraryDescriptor3 descriptor = MementoAPI.GET.getCloudLibraries().getByUUID(a[1]);
                    DownloadLibraryService download = fx(() -> new DownloadLibraryService(descriptor));
                    fx(() -> {
                        download.start();
                        return null;
                    });
                    ProgramDriver.waitUntil("the download", () -> download.getState() == Worker.State.SUCCEEDED);
                    return "downloaded";
                }
                LibraryOperationEvent pulled = SyncFixture.pull(library);
                // An empty event text is reported as "pulled", so the reply is never blank.
                return pulled.getText().isEmpty() ? "pulled" : pulled.getText();
            case "entries": // entries LIB
                return SyncFixture.describe(a[1]);
            case "fields": // fields LIB
                // Field titles are sorted by field number and joined with commas, followed by the
                // library's model version, so both folders can compare schemas.
                return ModelUtils.getFields(a[1]).stream().sorted(Comparator.comparingInt(FieldTemplate::getNumber)).map(FieldTemplate::getTitle).collect(Collectors.joining(", "))
                        + " (model version " + library.getModelVersion() + ")";
            case "edit": // edit LIB TITLE FIELD VALUE ...: stored and pushed; the status the push ended with
                Entry entry = SyncFixture.find(library, a[2]);
                // The words after the title go to SyncFixture.set. The push result is kept in
                // lastStatus for a later console command.
                SyncFixture.set(entry, Arrays.copyOfRange(a, 3, a.length));
                lastStatus = SyncFixture.push(library);
                return lastStatus.getText();
            case "add": // add LIB FIELD VALUE ...
                // Same as edit, but on a new entry from SyncFixture.entry, so the field words
                // start at a[2].
                SyncFixture.set(SyncFixture.entry(library), Arrays.copyOfRange(a, 2, a.length));
                lastStatus = SyncFixture.push(library);
                return lastStatus.getText();
            case "console": // console [ignore]: the status bar's details of the last push, one row each; Ignore on the first
                return console(a.length > 1);
            case "file": // file LIB TITLE FIELD: the file's content, from the local copy the program makes of a cloud file
                Entry withFile = SyncFixture.find(library, a[2]);
                // The field's controller must be a files field, and only the first URI in its list
                // is used. The reply is the cloud export value followed by the MD5 of the local
                // copy, so the content can be compared without sending the file.
                FilesFieldControllerBase files = (FilesFieldControllerBase) SyncFixture.field(withFile, a[3]).getController();
                URI uri = files.getListURI(SyncFixture.field(withFile, a[3])).get(0);
                return files.getCloudExportValue(SyncFixture.field(withFile, a[3]), uri) + " "
                        + MD5.getInstance().md5sum(new File(files.getLocalCopyURI(SyncFixture.field(withFile, a[3]), uri)));
            case "comments": // comments LIB
                return SyncFixture.comments(a[1]);
            case "comment": // comment LIB TITLE MESSAGE
                SyncFixture.comment(library, SyncFixture.find(library, a[2]), a[3]);
                return SyncFixture.comments(a[1]);
            case "read": // read LIB: the comments pane of every entry opened
                // Marks every cached comment of the library as read, then commits so the change is
                // stored before the comments are described.
                ModelUtils.markCommentReads(a[1], com.ixvara.mementofx.cache.LibrariesCommentsCache.GET.getLibraryComments(a[1]));
                Database.DB.commit();
                return SyncFixture.comments(a[1]);
            case "team": // team LIB
                LibraryTeam team = Database.DB.librariesUsers().get(a[1]);
                // User names are sorted so the reply has a fixed order, and each is paired with
                // its profile's display name.
                return team.getUsers().stream().sorted().map(u -> u + "=" + Database.DB.getUserProfile(u).getDisplayName())
                        .collect(Collectors.joining(", "));
            default:
                throw new IllegalArgumentException("no command " + a[0]);
        }
    }

    /**
     * Shows the last push's console list in a temporary 500 by 200 stage so its cells exist, and
     * can first fire its first hyperlink. The reply is the console title and the rows: rows are
     * separated by "; " and the labels within a row by spaces.
     */
    private static String console(boolean ignoreFirst) throws Exception {
        return fx(() -> {
            ListView<Object> list = new ListView<>();
            lastStatus.getConsoleBuilder().customizeConsoleList(list);
            Stage stage = new Stage();
            stage.setScene(new Scene(list, 500, 200));
            stage.show();
            // layout() creates the cells now; without a layout pass lookupAll would find no list
            // cells.
            list.layout();
            if (ignoreFirst) {
                // Firing the hyperlink changes the list, so it is laid out again before the rows
                // are read.
                list.lookupAll(".hyperlink").stream().map(n -> (Hyperlink) n).findFirst().orElseThrow().fire();
                list.layout();
            }
            // Unused cells in the visible area have a null item and are skipped.
            String rows = list.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n).filter(c -> c.getItem() != null)
                    .map(c -> c.lookupAll(".label").stream().map(l -> ((Labeled) l).getText()).collect(Collectors.joining(" ")))
                    .collect(Collectors.joining("; "));
            stage.close();
            return lastStatus.getConsoleBuilder().getConsoleTitle() + ": " + rows;
        });
    }
}
