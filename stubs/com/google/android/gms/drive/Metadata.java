// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): what is known of one item, read from its file on this machine.
package com.google.android.gms.drive;

import java.io.File;
import java.util.Date;

public class Metadata {

    private final File file;
    private final boolean trashed;

    Metadata(File file, boolean trashed) {
        this.file = file;
        this.trashed = trashed;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    /** The file name without the "<n>-" that DriveFolder puts before it. */
    public String getTitle() {
        return file.getName().substring(file.getName().indexOf('-') + 1);
    }

    public String getOriginalFilename() {
        return getTitle();
    }

    /** The text after the title's last dot, or null without one, as Drive gives it. */
    public String getFileExtension() {
        String title = getTitle();
        return title.contains(".") ? title.substring(title.lastIndexOf('.') + 1) : null;
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public boolean isTrashed() {
        return trashed;
    }

    public Date getModifiedDate() {
        return new Date(file.lastModified());
    }

    public long getFileSize() {
        return file.length();
    }
}
