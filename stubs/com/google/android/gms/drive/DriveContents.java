// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README): the bytes of a Drive file, read from it by DriveFile.open, or written for
// DriveFolder.createFile.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final byte[] data;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(byte[] data) {
        this.data = data;
    }

    /**
     * This stream is given in any mode, while real contents give one only when opened in a mode
     * that allows reading.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    /** Drops what was written; the Drive file is left as it is. */
    public void discard(GoogleApiClient client) {
        written.reset();
    }

    byte[] written() {
        return written.toByteArray();
    }
}
