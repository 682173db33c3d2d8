// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): a Drive folder is a folder of this machine. Drive lets several items share a title, so
// each item is stored as "<n>-<title>" with the first free n; a trashed item moves into .trash.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveFolder {

    public interface DriveFolderResult {
        Status getStatus();

        DriveFolder getDriveFolder();
    }

    public interface DriveFileResult {
        Status getStatus();

        DriveFile getDriveFile();
    }

    static final String TRASH = ".trash";

    private final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    /** Every child, the trashed ones too, marked as such. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        DriveApi.check(client);
        List<Metadata> children = new ArrayList<>();
        list(children, dir, false);
        list(children, new File(dir, TRASH), true);
        return new PendingResult<DriveApi.MetadataBufferResult>(
                new DriveResult(Status.SUCCESS, new MetadataBuffer(children)));
    }

    private static void list(List<Metadata> children, File dir, boolean trashed) {
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().equals(TRASH)) {
                    children.add(new Metadata(file, trashed));
                }
            }
        }
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client,
                                                         MetadataChangeSet changeSet) {
        File folder = newItem(client, changeSet);
        return new PendingResult<DriveFolderResult>(folder.mkdir()
                ? new DriveResult(Status.SUCCESS, new DriveFolder(folder))
                : new DriveResult(new Status("Cannot create " + folder), null));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
                                                     MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        File file = newItem(client, changeSet);
        try {
            // This stub writes the file on the calling thread before any result exists, unlike the
            // real client, which does the work in Google Play services and delivers the result
            // later.
            Files.write(file.toPath(), contents.written());
            return new PendingResult<DriveFileResult>(
                    new DriveResult(Status.SUCCESS, new DriveFile(file)));
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(new DriveResult(new Status(e.toString()), null));
        }
    }

    private File newItem(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveApi.check(client);
        for (int n = 1; ; n++) {
            String name = n + "-" + changeSet.getTitle();
            if (!new File(dir, name).exists() && !new File(new File(dir, TRASH), name).exists()) {
                return new File(dir, name);
            }
        }
    }
}
