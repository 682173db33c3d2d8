// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): one result type for the stand-in's calls, with their status and the value they made.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

final class DriveResult implements DriveApi.MetadataBufferResult, DriveApi.DriveContentsResult,
        DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {

    private final Status status;
    private final Object value;

    DriveResult(Status status, Object value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return (MetadataBuffer) value;
    }

    @Override
    public DriveContents getDriveContents() {
        return (DriveContents) value;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return (DriveFolder) value;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) value;
    }
}
