// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): a Drive file is a file of this machine, stored as DriveFolder.java says.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    /** Reads the whole file; the stand-in has only read-only contents to open. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        DriveApi.check(client);
        try {
            // The mode is ignored and the whole file is read at once, so the listener hears one
            // progress call, at the end.
            byte[] data = Files.readAllBytes(file.toPath());
            if (listener != null) {
                listener.onProgress(data.length, data.length);
            }
            return new PendingResult<DriveApi.DriveContentsResult>(
                    new DriveResult(Status.SUCCESS, new DriveContents(data)));
        } catch (IOException e) {
            return new PendingResult<DriveApi.DriveContentsResult>(
                    new DriveResult(new Status(e.toString()), null));
        }
    }

    /** Deletes for good, bypassing the trash. */
    public PendingResult<Status> delete(GoogleApiClient client) {
        DriveApi.check(client);
        return new PendingResult<>(file.delete() ? Status.SUCCESS : new Status("Cannot delete " + file));
    }

    public PendingResult<Status> trash(GoogleApiClient client) {
        DriveApi.check(client);
        File trash = new File(file.getParentFile(), DriveFolder.TRASH);
        trash.mkdir();
        return new PendingResult<>(file.renameTo(new File(trash, file.getName()))
                ? Status.SUCCESS : new Status("Cannot trash " + file));
    }
}
