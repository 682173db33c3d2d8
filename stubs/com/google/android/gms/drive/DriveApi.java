// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): the entry points of the Drive folder of this machine that Drive.java describes.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    public interface MetadataBufferResult {
        Status getStatus();

        MetadataBuffer getMetadataBuffer();
    }

    public interface DriveContentsResult {
        Status getStatus();

        DriveContents getDriveContents();
    }

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return folder("root");
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return folder("appfolder");
    }

    /** Empty contents, to be written and then handed to DriveFolder.createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        check(client);
        return new PendingResult<DriveContentsResult>(
                new DriveResult(Status.SUCCESS, new DriveContents(new byte[0])));
    }

    private static DriveFolder folder(String name) {
        File drive = new File(System.getProperty("drive.dir",
                new File(System.getProperty("java.io.tmpdir"), "drive").getPath()));
        File dir = new File(drive, name);
        dir.mkdirs();
        return new DriveFolder(dir);
    }

    /** As with the real client, a call needs a connected client. */
    static void check(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
