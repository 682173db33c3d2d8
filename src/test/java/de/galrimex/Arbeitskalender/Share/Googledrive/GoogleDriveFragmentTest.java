/*
 * Robolectric tests of the Drive settings screen, used the way a user would use it. Each test
 * launches the app through Launcher, taps preferences by key and picks rows in the MaterialDialog
 * file lists. It then checks toasts, dialog text, local files and the Drive folders as read back
 * through the Drive API. Files meant for upload are written under local first, because the upload
 * list shows that folder's files. Every step goes through Launcher, which lets the main thread
 * settle, so posted connections and results have landed before an assertion runs.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.install;
import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.launch;
import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.pick;
import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFragmentTest {

    /**
     * Preference keys that signing in enables and signing out disables; the first test checks all
     * four after each tap of drive_login.
     */
    private static final String[] ACTIONS = {"drive_upload", "drive_download", "drive_delete", "drive_login_reconnect"};

    /**
     * JUnit makes a new empty folder for every test and deletes it afterwards, so each test points
     * drive.dir at its own folder.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final because the upload test moves it into a subfolder; write() puts files here, and
     * the download tests expect files to come back here.
     */
    private File local = Environment.getExternalStorageDirectory();
    /**
     * Null until open() has run, so every test must call open() before tap().
     */
    private GoogleDriveFragment fragment;

    @Before
    public void noClient() {
        // Set in @Before, ahead of open(), so drive.dir already names this test's folder when the
        // app starts.
        System.setProperty("drive.dir", drive.getRoot().getPath());
        // The client is static, so without this a connected client from the previous test's
        // activity would carry over and a test would not start signed out.
        MainActivity.mGoogleApiClient = null;
    }

    private void open() throws Exception {
        // The Drive screen is the fragment placed in R.id.main_content. It is looked up through
        // the framework fragment manager because Launcher.tap takes it as an android.preference
        // PreferenceFragment.
        fragment = (GoogleDriveFragment) launch().get().getFragmentManager().findFragmentById(R.id.main_content);
    }

    private void tap(String key) throws Exception {
        Launcher.tap(fragment, key);
    }

    private void write(String name, String text) throws Exception {
        // Needed because local may be a subfolder that does not exist yet, as in the upload test's
        // calendar folder.
        local.mkdirs();
        Files.write(new File(local, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static RecyclerView latestList() {
        // Assumes the latest dialog is a MaterialDialog showing a list; any other dialog type
        // fails with a ClassCastException.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
    }

    private static String latestContent() {
        // Reads the message of the latest dialog, for results that the screen reports in a dialog
        // rather than a toast.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /**
     * Opens the upload list and taps the named file; pick throws an AssertionError if that name is
     * not listed.
     */
    private void upload(String name) throws Exception {
        tap("drive_upload");
        pick(latestList(), name);
    }

    /**
     * Read fresh on every call and never cached, because tapping drive_security swaps in a new
     * client object.
     */
    private static GoogleApiClient client() {
        return MainActivity.mGoogleApiClient;
    }

    private static List<Metadata> children(DriveFolder folder) {
        MetadataBuffer buffer = folder.listChildren(client()).await().getMetadataBuffer();
        List<Metadata> children = new ArrayList<>();
        for (int i = 0; i < buffer.getCount(); i++) {
            children.add(buffer.get(i));
        }
        return children;
    }

    /** The titles in a Drive folder, trashed ones marked. */
    private static List<String> titles(DriveFolder folder) {
        List<String> titles = new ArrayList<>();
        for (Metadata child : children(folder)) {
            // For example, a trashed a.csv is listed as "a.csv (trashed)", which is how the delete
            // test tells trashing apart from deleting for good.
            titles.add(child.getTitle() + (child.isTrashed() ? " (trashed)" : ""));
        }
        return titles;
    }

    /**
     * Takes the first child whose title matches; if none matches it fails the test with the
     * missing title in the message.
     */
    private static DriveFolder child(DriveFolder folder, String title) {
        for (Metadata child : children(folder)) {
            if (child.getTitle().equals(title)) {
                return child.getDriveId().asDriveFolder();
            }
        }
        throw new AssertionError("no folder " + title);
    }

    private static DriveFolder appFolder() {
        return Drive.DriveApi.getAppFolder(client());
    }

    private DriveFolder calendarFolder() {
        // With drive_security unchecked, files go to root, then "Apps", then the folder named by
        // work_calendar_name; if either level is missing this fails.
        return child(child(Drive.DriveApi.getRootFolder(client()), "Apps"), context.getString(R.string.work_calendar_name));
    }

    private String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loginConnectsAndEnablesTheActionsAndASecondTapSignsOut() throws Exception {
        open();
        // Launcher.tap settles after the click, so the posted connect has already run and the
        // title and enabled states can be checked at once.
        tap("drive_login");

        assertTrue(client().isConnected());
        assertEquals(context.getString(R.string.googledrive_account_sum1), fragment.findPreference("drive_login").getTitle());
        for (String action : ACTIONS) {
            assertTrue(action, fragment.findPreference(action).isEnabled());
        }

        tap("drive_login");
        assertFalse(client().isConnected());
        assertEquals(context.getString(R.string.googledrive_account), fragment.findPreference("drive_login").getTitle());
        for (String action : ACTIONS) {
            assertFalse(action, fragment.findPreference(action).isEnabled());
        }
    }

    @Test
    public void changeAccountSignsOut() throws Exception {
        open();
        tap("drive_login");
        // Changing the account right after signing in leaves the screen signed out, with the same
        // title and disabled actions as a plain sign-out.
        tap("drive_login_reconnect");

        assertFalse(client().isConnected());
        assertEquals(context.getString(R.string.googledrive_account), fragment.findPreference("drive_login").getTitle());
        assertFalse(fragment.findPreference("drive_upload").isEnabled());
    }

    @Test
    public void uploadCopiesACalendarFileIntoTheAppFolderAndOverwriteReplacesIt() throws Exception {
        local = new File(local, "calendar");
        // commit() writes synchronously, so settings_folder is stored in the installed calendar
        // app's preferences before open() reads it, and the upload list then shows the calendar
        // subfolder.
        PreferenceManager.getDefaultSharedPreferences(install("de.galrimex.Arbeitskalender"))
                .edit().putString("settings_folder", local.getPath()).commit();
        write("plan.csv", "v1");
        open();
        tap("drive_login");

        upload("plan.csv");
        assertEquals(context.getString(R.string.upload_sucsess), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // drive_security starts checked after launch, so the first upload goes to the app folder.
        assertEquals(Collections.singletonList("plan.csv"), titles(appFolder()));

        upload("plan.csv");
        // With overwrite off, uploading the same name again adds a second file, because Drive
        // folders allow duplicate titles.
        assertEquals(Arrays.asList("plan.csv", "plan.csv"), titles(appFolder()));

        // After drive_overwrite is turned on, the v2 upload replaces both earlier copies: exactly
        // one file is left, and it reads "v2".
        tap("drive_overwrite");
        write("plan.csv", "v2");
        upload("plan.csv");
        List<Metadata> left = children(appFolder());
        assertEquals(1, left.size());
        DriveContents contents = left.get(0).getDriveId().asDriveFile().open(client(), 0, null).await().getDriveContents();
        assertEquals("v2", new BufferedReader(new InputStreamReader(contents.getInputStream())).readLine());
    }

    @Test
    public void uncheckedSecurityUsesTheFolderAppsCalendarAndAChangeReconnects() throws Exception {
        write("notes.txt", "n");
        open();
        // Tapping drive_security before signing in unchecks it, so this upload lands in
        // Apps/calendar and the app folder stays empty.
        tap("drive_security");
        tap("drive_login");
        upload("notes.txt");
        assertEquals(Collections.singletonList("notes.txt"), titles(calendarFolder()));
        assertTrue(titles(appFolder()).isEmpty());

        GoogleApiClient before = client();
        // Checking it again while signed in replaces the client with a new one that is already
        // connected by the time tap() returns.
        tap("drive_security");
        assertNotSame(before, client());
        assertTrue(client().isConnected());
        upload("notes.txt");
        assertEquals(Collections.singletonList("notes.txt"), titles(appFolder()));

        // A new start of the app finds the folder it made before.
        tap("drive_security");
        MainActivity.mGoogleApiClient = null;
        open();
        tap("drive_login");
        upload("notes.txt");
        // A single "Apps" entry in the root, with both notes.txt uploads inside the calendar
        // folder, shows that the folder from before was found again rather than created a second
        // time.
        assertEquals(Collections.singletonList("Apps"), titles(Drive.DriveApi.getRootFolder(client())));
        assertEquals(Arrays.asList("notes.txt", "notes.txt"), titles(calendarFolder()));
    }

    @Test
    public void downloadListsTheDriveFilesAndWritesThePickedOneIntoTheLocalFolder() throws Exception {
        write("a.csv", "1;2;3");
        write("b.txt", "b");
        open();
        tap("drive_login");
        upload("a.csv");
        upload("b.txt");
        File a = new File(local, "a.csv");
        // The local copy is removed first, so the content checked after the download can only have
        // come from Drive.
        assertTrue(a.delete());

        tap("drive_download");
        // The download list keeps upload order here, and .csv and .txt files both get the document
        // icon.
        assertEquals(Arrays.asList("a.csv cmd_file_document", "b.txt cmd_file_document"), rows(latestList()));
        pick(latestList(), "a.csv");
        assertEquals("1;2;3", text(a));
        // Success is reported in a dialog whose message contains the absolute path of the written
        // file.
        assertEquals(context.getString(R.string.uebersicht_export_cvs_erfolg, a.getAbsolutePath()), latestContent());
    }

    @Test
    public void downloadRefusesANameThatLeavesTheLocalFolderAndShowsNoFailedWriteAsDone() throws Exception {
        // A folder stands where a.csv would be written.
        assertTrue(new File(local, "a.csv").mkdirs());
        open();
        tap("drive_login");
        for (String title : new String[] {"..", "a.csv"}) {
            // Each round adds one file straight into the app folder with a one-byte body,
            // bypassing the upload list. The second download list therefore shows both titles.
            DriveContents contents = Drive.DriveApi.newDriveContents(client()).await().getDriveContents();
            contents.getOutputStream().write('x');
            appFolder().createFile(client(), new MetadataChangeSet.Builder().setTitle(title).build(), contents).await();

            tap("drive_download");
            pick(latestList(), title);
            assertFalse(title, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void deleteRemovesForGoodFromTheAppFolderAndTrashesFromAppsCalendar() throws Exception {
        write("a.csv", "a");
        open();
        tap("drive_login");
        upload("a.csv");
        tap("drive_delete");
        pick(latestList(), "a.csv");
        assertEquals(context.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // In the app folder a delete leaves nothing behind, not even a trashed entry.
        assertTrue(titles(appFolder()).isEmpty());

        tap("drive_security");
        upload("a.csv");
        tap("drive_delete");
        pick(latestList(), "a.csv");
        // In Apps/calendar the same delete only trashes the file, and the download list below
        // leaves trashed files out, so it reports no files.
        assertEquals(Collections.singletonList("a.csv (trashed)"), titles(calendarFolder()));
        tap("drive_download");
        assertEquals(context.getString(R.string.googledrive_nofiles), latestContent());
    }

    @Test
    public void emptyFoldersAreReported() throws Exception {
        open();
        tap("drive_login");

        tap("drive_upload");
        // The three actions report an empty folder in different ways: upload shows a toast, while
        // download and delete show a dialog, and download uses a different message.
        assertEquals(context.getString(R.string.exc_no_files), ShadowToast.getTextOfLatestToast());
        tap("drive_download");
        assertEquals(context.getString(R.string.googledrive_nofiles), latestContent());
        tap("drive_delete");
        assertEquals(context.getString(R.string.exc_no_files), latestContent());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void filesGetTheIconOfTheirExtension() throws Exception {
        // Extension matching ignores case (b.PDF gets the pdf icon), and a name without an
        // extension gets the document icon.
        for (String name : new String[] {"a.zip", "b.PDF", "c.db", "d.jpg", "notes"}) {
            write(name, name);
        }
        open();
        tap("drive_login");

        tap("drive_upload");
        List<String> rows = rows(latestList());
        // Sorted because the order of the local folder listing is not fixed, whereas the download
        // list below is compared in upload order.
        Collections.sort(rows);
        assertEquals(Arrays.asList("a.zip cmd_archive", "b.PDF cmd_file_pdf", "c.db cmd_database",
                "d.jpg cmd_file_image", "notes cmd_file_document"), rows);
        // The upload dialog from the tap above is still the latest, so b.PDF is picked without
        // tapping upload again.
        pick(latestList(), "b.PDF");
        upload("c.db");
        upload("notes");
        tap("drive_download");
        assertEquals(Arrays.asList("b.PDF cmd_file_pdf", "c.db cmd_database", "notes cmd_file_document"), rows(latestList()));
    }
}
