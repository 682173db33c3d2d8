// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): names one item of the Drive folder of this machine.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(file);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    @Override
    public String toString() {
        return "DriveId:" + file.getName();
    }
}
