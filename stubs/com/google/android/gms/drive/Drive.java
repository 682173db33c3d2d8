// Stand-in for the Google Drive API of Google Play services, which no registry here serves (see
// README). The Drive is a folder of this machine: the system property drive.dir, by default
// <java.io.tmpdir>/drive. My Drive is its folder root, the hidden app folder is appfolder beside it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
