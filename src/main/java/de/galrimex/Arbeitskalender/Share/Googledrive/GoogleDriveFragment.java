/*
 * Provides a settings screen that connects to Google Drive through the client shared in
 * MainActivity.mGoogleApiClient. From it the user can upload files from a local calendar folder,
 * download Drive files into that folder, and delete or trash Drive files. Uploads and downloads
 * run as chains of Drive result callbacks, and they pass state between steps through fields:
 * fileIndex, downFileName, listFiles, the upload arrays and materialDialog. getFolder picks the
 * Drive target for each operation from the security checkbox. onCreate must run first, because it
 * binds the preferences and resolves fileDir, which every transfer uses.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Preference screen whose fields hold the bound preferences, the local folder, and the in-flight
 * transfer state that the click handlers and the asynchronous Drive callbacks share.
 */
public class GoogleDriveFragment extends PreferenceFragment {

    // Preferences
    private static final String PREF_LOGIN = "drive_login";
    /**
     * Key of the checkbox bound to mPrefFolder; when it is checked, getFolder targets the Drive
     * app folder instead of Apps/<calendar name>.
     */
    private static final String PREF_SECURITY = "drive_security";
    private static final String PREF_OVERWRITE = "drive_overwrite";
    private static final String PREF_DOWNLOAD = "drive_download";
    private static final String PREF_UPLOAD = "drive_upload";
    private static final String PREF_RECONNECT = "drive_login_reconnect";
    private static final String PREF_DELETE = "drive_delete";

    // Preferences
    private Preference mPrefLogin;
    private Preference mPrefDownload;
    private Preference mPrefUpload;
    private Preference mPrefReconnect;
    private Preference mPrefDelete;
    private CheckBoxPreference mPrefOverwrite;
    /**
     * Checked means getFolder returns the app folder. During deletion it also selects permanent
     * deletion over trashing.
     */
    private CheckBoxPreference mPrefFolder;

    // File data
    private ArrayList<Metadata> listFiles;
    /**
     * Snapshot of fileDir's listing taken when UpLoad opened the picker; indices here match the
     * picker positions and mFileUpSelected.
     */
    private File mFileUpList[];
    /**
     * Parallel to mFileUpList with the same length. A flag set to true is cleared only when UpLoad
     * builds a new array.
     */
    private boolean mFileUpSelected[];
    /**
     * Resolved once in onCreate, so a folder setting changed later is seen only when the fragment
     * is recreated.
     */
    private File fileDir;
    /**
     * Calendar folder from getCalendarFolder's callbacks; null until a lookup or creation succeeds.
     */
    DriveFolder calendarFolder = null;

    /**
     * Written by the download list click just before the file is opened, and read by
     * restoreContentsCallback to name the local copy.
     */
    private String downFileName = "";

    // Apps/<calendar> folder
    private DriveFolder getCalendarFolder() {
        // try to find Apps folder
        Drive.DriveApi.getRootFolder(MainActivity.mGoogleApiClient).listChildren(MainActivity.mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                // Scans the root listing for a folder titled "Apps" that is not trashed; if
                // several match, the last one in buffer order wins.
                MetadataBuffer buffer = result.getMetadataBuffer();
                DriveId appsFolder = null;
                for (int i = 0; i < buffer.getCount(); i++) {
                    if (!buffer.get(i).isTrashed()) {
                        if (buffer.get(i).isFolder()) {
                            if (buffer.get(i).getTitle().equals("Apps")) {
                                appsFolder = buffer.get(i).getDriveId();
                            }
                        }
                    }
                }
                // Two paths: if Apps exists, its children are searched for the calendar folder;
                // otherwise Apps is created in the root and the calendar folder is then created
                // inside it.
                if (appsFolder != null) {
                    final DriveFolder folder = appsFolder.asDriveFolder();
                    // try to find Folder
                    folder.listChildren(MainActivity.mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                        @Override
                        public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                            MetadataBuffer buffer = result.getMetadataBuffer();
                            DriveId id = null;
                            // The folder title is the localized work_calendar_name resource, so
                            // the name searched for matches the one created in the branches below.
                            String calname = getActivity().getString(R.string.work_calendar_name);
                            for (int i = 0; i < buffer.getCount(); i++) {
                                if (!buffer.get(i).isTrashed()) {
                                    if (buffer.get(i).isFolder()) {
                                        if (buffer.get(i).getTitle().equals(calname)) {
                                            id = buffer.get(i).getDriveId();
                                        }
                                    }
                                }
                            }
                            // An existing, non-trashed calendar folder is reused; only when none
                            // is found is a new one created under Apps.
                            if (id != null) {
                                calendarFolder = id.asDriveFolder();
                            } else {
                                MetadataChangeSet ch = new MetadataChangeSet.Builder().setTitle(getString(R.string.work_calendar_name)).build();
                                folder.createFolder(MainActivity.mGoogleApiClient, ch).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
                                    @Override
                                    public void onResult(@NonNull DriveFolder.DriveFolderResult result) {
                                        // A failed creation leaves calendarFolder null, so
                                        // getFolder keeps getting the root folder.
                                        if (result.getStatus().isSuccess()) {
                                            calendarFolder = result.getDriveFolder();
                                        }
                                    }
                                });
                            }
                            // Releases the child listing after the scan; only the DriveId, which
                            // is taken before the release, is used afterwards.
                            buffer.release();
                        }
                    });
                } else {
                    // Creates Apps and then, inside it, the calendar folder; calendarFolder is set
                    // only when both creations succeed.
                    MetadataChangeSet ch = new MetadataChangeSet.Builder().setTitle("Apps").build();
                    Drive.DriveApi.getRootFolder(MainActivity.mGoogleApiClient).createFolder(MainActivity.mGoogleApiClient, ch).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
                        @Override
                        public void onResult(@NonNull DriveFolder.DriveFolderResult result) {
                            if (result.getStatus().isSuccess()) {
                                MetadataChangeSet ch = new MetadataChangeSet.Builder().setTitle(getString(R.string.work_calendar_name)).build();
                                result.getDriveFolder().createFolder(MainActivity.mGoogleApiClient, ch).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
                                    @Override
                                    public void onResult(@NonNull DriveFolder.DriveFolderResult result) {
                                        if (result.getStatus().isSuccess()) {
                                            calendarFolder = result.getDriveFolder();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                // Releases the root listing; appsFolder already holds the extracted DriveId, and
                // the nested callbacks use that id, not the buffer.
                buffer.release();
            }
        });
        // listChildren only queues the lookup, so this check sees calendarFolder only as a
        // previous call's callbacks left it. On the first call after connecting it is null, and
        // the root folder is returned.
        if (calendarFolder != null) {
            return calendarFolder;
        } else {
            return Drive.DriveApi.getRootFolder(MainActivity.mGoogleApiClient);
        }
    }

    // Error Message ...
    public static void MessageBox(Context context, int MSG, int LENGTH) {
        // Shows the string resource MSG as a toast; LENGTH is the toast duration, for example
        // Toast.LENGTH_LONG.
        Toast.makeText(context, context.getResources().getString(MSG), LENGTH).show();
    }

    /**
     * A single slot shared by the upload picker, the upload progress dialog, the download and
     * delete lists and the notes. Each new dialog replaces the reference, so a later dismiss acts
     * on the most recent one.
     */
    private MaterialDialog materialDialog;

    // Callback
    protected static final int REQUEST_CODE_RESOLUTION = 1;

    /**
     * Receives the opened contents of the file picked in the download list. It copies them to
     * fileDir/downFileName, then discards the contents and closes the list dialog.
     */
    private ResultCallback<DriveApi.DriveContentsResult> restoreContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(@NonNull DriveApi.DriveContentsResult driveContentsResult) {
            // On failure it only logs; the download list stays open, so the user can pick again.
            if (!driveContentsResult.getStatus().isSuccess()) {
                Log.v("AK GOOGLE", "Unable to open file, try again.");
            } else {
                // downFileName is the Drive file's original name, which may contain path parts.
                // For example, "../x.csv" resolves outside fileDir and is rejected by the check
                // below.
                File downFile = new File(fileDir.getAbsolutePath() + "/" + downFileName);
                if (!isInsideDir(fileDir, downFile)) {
                    Log.v("AK GOOGLE", "Invalid file name: " + downFileName);
                    // Discards the opened contents so they are released without being committed
                    // back to Drive.
                    driveContentsResult.getDriveContents().discard(MainActivity.mGoogleApiClient);
                    if (materialDialog != null) {
                        if (materialDialog.isShowing()) {
                            materialDialog.dismiss();
                        }
                    }
                    return;
                }
                if (!downFile.exists()) {
                    if (downFile.delete()) {
                        Log.v("AK DELETE", "TRUE");
                    }
                }
                DriveContents driveContents = driveContentsResult.getDriveContents();
                // The file stream is closed even when the copy fails.
                try (FileOutputStream fout = new FileOutputStream(downFile)) {
                    // FileOutputStream truncates an existing file, so a local file with the same
                    // name is replaced. Closing bout also closes fout.
                    BufferedOutputStream bout = new BufferedOutputStream(fout);
                    BufferedInputStream in = new BufferedInputStream(driveContents.getInputStream());
                    // transfer bytes from the inputstream to the outputstream
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream;
                    // for example, a 2500-byte file takes three writes of 1024, 1024 and 452
                    // bytes.
                    while ((len = in.read(buffer)) > 0) {
                        bout.write(buffer, 0, len);
                        bout.flush();
                    }
                    // close streams
                    bout.close();
                    // The path is shown only once the whole file is written.
                    String hinweis = getString(R.string.uebersicht_export_cvs_erfolg).replace("%s", downFile.getAbsolutePath());
                    // replace swaps every literal "%s" in the resource text for the absolute path
                    // of the written file.
                    new MaterialDialog.Builder(getActivity()).title(R.string.hinweis).content(hinweis)
                            .positiveText(R.string.button_okay).autoDismiss(true).show();
                } catch (IOException e) {
                    // On an I/O error only the stack trace is printed and no note dialog appears;
                    // the contents are still discarded and the list dialog is still closed below.
                    e.printStackTrace();
                }
                driveContents.discard(MainActivity.mGoogleApiClient);
                if (materialDialog != null) {
                    if (materialDialog.isShowing()) {
                        materialDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the base so that a sibling such as /sd/cal2 does not pass for /sd/cal. For example,
     * /sd/cal/../x resolves to /sd/x, which does not start with "/sd/cal/", so the result is
     * false. The directory itself also fails. Any IOException yields false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Message 1 is sent by fileCallback when an upload finishes and dismisses the progress dialog;
     * other message codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler upFilesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                materialDialog.dismiss();
            }
        }
    };

    /**
     * Set by the upload thread just before each newDriveContents request, and read when
     * driveContentsCallback runs to pick the local file.
     */
    private int fileIndex = 0;

    /**
     * Second upload step: fills the new Drive contents with the bytes of mFileUpList[fileIndex],
     * picks a MIME type from the extension, and creates the file in getFolder. The result goes to
     * fileCallback.
     */
    final private ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(@NonNull DriveApi.DriveContentsResult result) {
                    // On failure it returns early, so fileCallback never runs and the progress
                    // dialog stays open.
                    if (!result.getStatus().isSuccess()) {
                        Log.v("AK GOOGLE", "Error while trying to create new file contents");
                        Log.v("AK GOOGLE UPLOAD ERROR", result.getStatus().getStatusMessage());
                        return;
                    } else {
                        DriveContents driveContents = result.getDriveContents();
                        OutputStream outputStream = driveContents.getOutputStream();
                        try {

                            // Streams the local file straight into the Drive contents' output
                            // stream in 1024-byte chunks.
                            InputStream inputStream = new FileInputStream(mFileUpList[fileIndex]);
                            int len;
                            byte[] bytes = new byte[1024];
                            while ((len = inputStream.read(bytes)) > 0) {
                                outputStream.write(bytes, 0, len);
                            }
                            inputStream.close();
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            // After an I/O error the partly written contents are still passed to
                            // createFile below.
                            e.printStackTrace();
                        }
                        String mime = "text/plain";
                        // Takes the text after the last dot in lowercase: "Plan.CSV" gives "csv",
                        // which maps to text/csv. A name without a dot gives lastIndexOf -1, so
                        // the whole name is compared, and for example "notes" falls to the
                        // text/plain default.
                        switch (mFileUpList[fileIndex].getName().substring(mFileUpList[fileIndex].getName().lastIndexOf(".") + 1, mFileUpList[fileIndex].getName().length()).toLowerCase()) {
                            case "zip":
                                mime = "application/zip";
                                break;
                            case "apk":
                                mime = "application/vnd.android.package-archive";
                                break;
                            case "txt":
                                mime = "text/plain";
                                break;
                            case "csv":
                                mime = "text/csv";
                                break;
                            case "pdf":
                                mime = "application/pdf";
                                break;
                            case "png":
                                mime = "image/png";
                                break;
                            case "jpg":
                                mime = "image/jpeg";
                                break;
                            default:
                                mime = "text/plain";
                                break;
                        }
                        // The Drive title is the local file name, so deleteOldFile can find an
                        // earlier upload by that same title.
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(mFileUpList[fileIndex].getName()).setMimeType(mime).setStarred(false).build();
                        // getFolder is evaluated again here, so the checkbox state at creation
                        // time decides the target folder.
                        getFolder().createFile(MainActivity.mGoogleApiClient, changeSet, driveContents).setResultCallback(fileCallback);
                    }
                }
            };

    /**
     * Last upload step. On success it asks the handler to close the progress dialog and shows a
     * toast; on failure it only logs.
     */
    final private ResultCallback<DriveFolder.DriveFileResult> fileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(@NonNull DriveFolder.DriveFileResult result) {
                    // A failed creation leaves the progress dialog open, because message 1 is sent
                    // only on success.
                    if (!result.getStatus().isSuccess()) {
                        Log.v("AK GOOGLE", "Error while trying to create the file");
                        Log.v("AK GOOGLE UPLOAD ERROR", result.getStatus().getStatusMessage());
                        return;
                    }
                    Log.v("AK GOOGLE", "Created a file in App Folder: "
                            + result.getDriveFile().getDriveId());
                    upFilesHandler.sendEmptyMessage(1);
                    Toast.makeText(getActivity(), getString(R.string.upload_sucsess), Toast.LENGTH_LONG).show();
                }
            };

    /**
     * First upload step: lists fileDir and shows a picker of its entries. A tap marks the entry,
     * optionally removes same-titled Drive files, and starts the upload. listFiles returns null
     * for a missing or unreadable folder, and that case, like an empty folder, gets the no-files
     * toast.
     */
    private void UpLoad() {
        mFileUpList = fileDir.listFiles();
        if (mFileUpList != null && mFileUpList.length > 0) {
            // A fresh array of false flags, so selections from an earlier picker are dropped.
            mFileUpSelected = new boolean[mFileUpList.length];
            ArrayList<File> fileList = new ArrayList<>();
            Collections.addAll(fileList, mFileUpList);
            FilesUploadAdapter filesUploadAdapter = new FilesUploadAdapter(fileList, getActivity(), MainActivity.colorAccent);
            filesUploadAdapter.setCallback(new FilesUploadAdapter.Callback() {
                @Override
                public void onItemClicked(int position) {
                    // deleteOldFile only queues an asynchronous listing, so UpLoadFiles starts
                    // without waiting for the old copies to be removed.
                    mFileUpSelected[position] = true;
                    if (mPrefOverwrite.isChecked()) {
                        deleteOldFile(mFileUpList[position].getName());
                    }
                    UpLoadFiles();
                }
            });
            // The picker has no positive button; a tap on an entry is the only way to start an
            // upload.
            materialDialog = new MaterialDialog.Builder(getActivity()).title(R.string.dropbox_upload_dialog).autoDismiss(true).adapter(filesUploadAdapter, null).negativeText(R.string.button_abort).build();
            materialDialog.show();
        } else {
            MessageBox(getActivity(), R.string.exc_no_files, Toast.LENGTH_LONG);
        }
    }

    /**
     * Replaces the picker with an indeterminate progress dialog, then requests new Drive contents
     * for each flagged index. The dialog is closed by fileCallback through upFilesHandler.
     */
    private void UpLoadFiles() {
        if (materialDialog != null) {
            if (materialDialog.isShowing()) {
                materialDialog.dismiss();
            }
        }
        materialDialog = new MaterialDialog.Builder(getActivity()).title(R.string.dropbox_upload_files).content(R.string.please_wait).progress(true, 0).show();
        // newDriveContents returns at once with a pending result, so this loop only queues
        // requests; the copying happens later in driveContentsCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mFileUpSelected.length; i++) {
                    if (mFileUpSelected[i]) {
                        fileIndex = i;
                        Drive.DriveApi.newDriveContents(MainActivity.mGoogleApiClient).setResultCallback(driveContentsCallback);
                    }
                }
            }
        }).start();
    }

    /**
     * Lists the current target folder and permanently deletes each child that is not trashed and
     * whose title equals filename; folders with that title match too. It runs only when the
     * overwrite checkbox is checked.
     */
    private void deleteOldFile(final String filename) {
        getFolder().listChildren(MainActivity.mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.v("AK GOOGLE", "Error in listing root folder");
                    return;
                } else {
                    MetadataBuffer buffer = result.getMetadataBuffer();
                    Log.v("AK GOOGLE", "FILES: " + Integer.toString(buffer.getCount()));
                    // Reassigns the listFiles field that the download and delete lists also use;
                    // this path never fills it.
                    listFiles = new ArrayList<>();
                    for (int i = 0; i < buffer.getCount(); i++) {
                        if (!buffer.get(i).isTrashed()) {
                            if (buffer.get(i).getTitle().equals(filename)) {
                                Log.v("AK GOOGLE OVERWRITE", filename);
                                // The DriveFile is taken from the metadata before the buffer is
                                // released below, so the background task does not depend on the
                                // buffer.
                                new OverwriteAsyncTask().execute(buffer.get(i).getDriveId().asDriveFile());
                            }
                        }
                    }
                    buffer.release();
                }
            }
        });
    }

    /**
     * Permanently deletes params[0]; only the first argument is used. await blocks until Drive
     * answers, which is why it runs in doInBackground off the main thread.
     */
    private class OverwriteAsyncTask extends AsyncTask<DriveFile, Void, Void> {
        @Override
        protected Void doInBackground(DriveFile... params) {
            com.google.android.gms.common.api.Status deleteStatus = params[0].delete(MainActivity.mGoogleApiClient).await();
            if (!deleteStatus.isSuccess()) {
                // A failed deletion is only logged; the upload that follows is not affected.
                Log.e(Iconics.TAG, "Unable to delete app data.");
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
            return null;
        }
    }

    /**
     * Deletes the given Drive file in the background and confirms success with a toast.
     */
    private class DeleteAsyncTask extends AsyncTask<DriveFile, Void, Void> {
        @Override
        protected Void doInBackground(DriveFile... params) {
            // Unlike trash, delete removes the file for good; await blocks on this background
            // thread until Drive replies.
            com.google.android.gms.common.api.Status deleteStatus = params[0].delete(MainActivity.mGoogleApiClient).await();
            if (!deleteStatus.isSuccess()) {
                Log.e(Iconics.TAG, "Unable to delete app data.");
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }

    private GoogleApiClient getApiClient() {
        // Builds, but does not connect, a client with file and app-folder scopes; callers call
        // connect(). onConnected refreshes the preferences and starts the folder lookup.
        return new GoogleApiClient.Builder(getActivity())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i("AK GOOGLE", "GoogleApiClient connected");
                        // You can now create and use drive files
                        setStates();
                        // Finds or creates the target folder now, so the first upload or listing
                        // already uses it and not the root.
                        getFolder();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.v("AK GOOGLE", "GoogleApiClient connected suspend");
                        // A suspended connection counts as not connected, so setStates disables
                        // the transfer preferences.
                        setStates();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.v("AK GOOGLE", "GoogleApiClient connection failed: " + connectionResult.toString());
                        // Without a resolution, Play services shows its own error dialog; with
                        // one, the resolution activity is started under REQUEST_CODE_RESOLUTION.
                        if (!connectionResult.hasResolution()) {
                            // show the localized error dialog.
                            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
                        } else try {
                            connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLUTION);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("AK GOOGLE", "Exception while starting resolution activity", e);
                        }
                    }
                }).build();
    }

    /**
     * Local folder for upload and download. Reads "settings_folder" from the full app's
     * preferences, then from the Lite package, and finally falls back to the external storage
     * root. The default in the first two cases is "<external storage>/galrimex/<calendar
     * name>".
     */
    private File getArbeitskalenderDir() {
        File file = null;
        try {
            // createPackageContext throws NameNotFoundException when the package isn't installed,
            // and that exception is what moves the lookup on to the Lite package and then to the
            // storage root.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().createPackageContext("de.galrimex.Arbeitskalender", Context.CONTEXT_IGNORE_SECURITY));
            file = new File(pref.getString("settings_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/galrimex/" + getActivity().getString(R.string.work_calendar_name)));
        } catch (PackageManager.NameNotFoundException e) {
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().createPackageContext("de.galrimex.Arbeitskalender_Lite", Context.CONTEXT_IGNORE_SECURITY));
                file = new File(pref.getString("settings_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/galrimex/" + getActivity().getString(R.string.work_calendar_name_lite)));

            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }
        // The folder's existence is not checked here; a missing folder makes UpLoad show its
        // no-files message.
        return file;
    }

    private DriveFolder getFolder() {
        // Checked uses the app folder; unchecked uses getCalendarFolder, which can return the root
        // until the calendar folder has been resolved.
        return mPrefFolder.isChecked() ? Drive.DriveApi.getAppFolder(MainActivity.mGoogleApiClient) : getCalendarFolder();
    }

    private void setStates() {
        // Only a client that is currently connected enables the transfer preferences. Right after
        // connect() the client is still connecting, so they stay disabled until onConnected calls
        // this again.
        if (MainActivity.mGoogleApiClient != null && MainActivity.mGoogleApiClient.isConnected()) {
            // Set states
            mPrefUpload.setEnabled(true);
            mPrefDownload.setEnabled(true);
            mPrefReconnect.setEnabled(true);
            mPrefLogin.setTitle(R.string.googledrive_account_sum1);
            mPrefDelete.setEnabled(true);
        } else {
            // Set States
            mPrefUpload.setEnabled(false);
            mPrefDownload.setEnabled(false);
            mPrefReconnect.setEnabled(false);
            mPrefLogin.setTitle(R.string.googledrive_account);
            mPrefDelete.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference, otherwise the lookups below
        // return null.
        addPreferencesFromResource(R.xml.settings_drive);
        mPrefLogin = findPreference(PREF_LOGIN);
        mPrefDownload = findPreference(PREF_DOWNLOAD);
        mPrefUpload = findPreference(PREF_UPLOAD);
        mPrefReconnect = findPreference(PREF_RECONNECT);
        mPrefDelete = findPreference(PREF_DELETE);
        // These casts require the overwrite and security keys to be CheckBoxPreference entries in
        // settings_drive.
        mPrefOverwrite = (CheckBoxPreference) findPreference(PREF_OVERWRITE);
        mPrefFolder = (CheckBoxPreference) findPreference(PREF_SECURITY);
        fileDir = getArbeitskalenderDir();

        mPrefLogin.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_google_drive).actionBar().color(Color.GRAY));
        mPrefUpload.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_cloud_upload).actionBar().color(Color.GRAY));
        mPrefDownload.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_cloud_download).actionBar().color(Color.GRAY));
        mPrefOverwrite.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_cloud).actionBar().color(Color.GRAY));
        mPrefFolder.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_folder).actionBar().color(Color.GRAY));
        mPrefDelete.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_delete).actionBar().color(Color.GRAY));
        mPrefReconnect.setIcon(new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_cloud_check).actionBar().color(Color.GRAY));

        mPrefUpload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UpLoad();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        mPrefLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Acts as a toggle: a connected client is disconnected; otherwise a new client
                // replaces the shared one and starts connecting, and setStates shows the
                // logged-out state until onConnected runs.
                if (MainActivity.mGoogleApiClient != null && MainActivity.mGoogleApiClient.isConnected()) {
                    if (MainActivity.mGoogleApiClient != null) {
                        MainActivity.mGoogleApiClient.disconnect();
                    }
                    setStates();
                } else {
                    MainActivity.mGoogleApiClient = getApiClient();
                    MainActivity.mGoogleApiClient.connect();
                    setStates();
                }
                return true;
            }
        });

        mPrefReconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the remembered account and then disconnects, so the next login tap builds
                // a new client.
                MainActivity.mGoogleApiClient.clearDefaultAccountAndReconnect();
                MainActivity.mGoogleApiClient.disconnect();
                setStates();
                return false;
            }
        });

        mPrefDownload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Lists the target folder and keeps non-trashed, non-folder entries. Those
                // Metadata objects are read from the buffer, so it is released only when the list
                // dialog closes, not right after the scan.
                getFolder().listChildren(MainActivity.mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Log.v("AK GOOGLE", "Error in listing root folder");
                            return;
                        } else {
                            final MetadataBuffer buffer = result.getMetadataBuffer();
                            listFiles = new ArrayList<Metadata>();
                            for (int i = 0; i < buffer.getCount(); i++) {
                                if (!buffer.get(i).isTrashed()) {
                                    if (!buffer.get(i).isFolder()) {
                                        listFiles.add(buffer.get(i));
                                    }
                                }
                            }
                            // With no files, a note is shown and the buffer is freed at once,
                            // because nothing refers to it.
                            if (listFiles.size() == 0) {
                                materialDialog = new MaterialDialog.Builder(getActivity()).title(R.string.hinweis)
                                        .content(R.string.googledrive_nofiles)
                                        .positiveText(R.string.button_okay).autoDismiss(true).show();
                                buffer.release();
                            } else {
                                FilesRecycleAdapter filesRecycleAdapter = new FilesRecycleAdapter(listFiles, getActivity(), MainActivity.colorAccent);
                                filesRecycleAdapter.setCallback(new FilesRecycleAdapter.Callback() {
                                    @Override
                                    public void onItemClicked(int position) {
                                        DriveFile file = listFiles.get(position).getDriveId().asDriveFile();
                                        // The name is stored before open, because
                                        // restoreContentsCallback reads it once the contents
                                        // arrive; download progress is ignored.
                                        downFileName = listFiles.get(position).getOriginalFilename();
                                        file.open(MainActivity.mGoogleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                                            @Override
                                            public void onProgress(long bytesDownloaded, long bytesExpected) {
                                            }
                                        }).setResultCallback(restoreContentsCallback);
                                    }
                                });
                                // The dismiss listener frees the buffer however the dialog closes:
                                // abort, back or an explicit dismiss.
                                materialDialog = new MaterialDialog.Builder(getActivity()).title(R.string.dropbox_downalod_dialog).dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        buffer.release();
                                    }
                                }).negativeText(R.string.button_abort).adapter(filesRecycleAdapter, null).build();
                                materialDialog.show();
                            }
                        }
                    }
                });
                return false;
            }
        });

        mPrefDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Lists the files like the download path does; the buffer stays alive until the
                // delete dialog is dismissed.
                getFolder().listChildren(MainActivity.mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(@NonNull DriveApi.MetadataBufferResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Log.v("AK GOOGLE", "Error in listing root folder");
                            return;
                        } else {
                            final MetadataBuffer buffer = result.getMetadataBuffer();
                            Log.v("AK GOOGLE", "FILES: " + Integer.toString(buffer.getCount()));
                            listFiles = new ArrayList<Metadata>();
                            for (int i = 0; i < buffer.getCount(); i++) {
                                if (!buffer.get(i).isTrashed()) {
                                    if (!buffer.get(i).isFolder()) {
                                        listFiles.add(buffer.get(i));
                                    }
                                }
                            }
                            if (listFiles.size() == 0) {
                                materialDialog = new MaterialDialog.Builder(getActivity()).title(R.string.hinweis)
                                        .content(R.string.exc_no_files)
                                        .positiveText(R.string.button_okay).autoDismiss(true).show();
                                buffer.release();
                            } else {
                                FilesRecycleAdapter filesRecycleAdapter = new FilesRecycleAdapter(listFiles, getActivity(), MainActivity.colorAccent);
                                filesRecycleAdapter.setCallback(new FilesRecycleAdapter.Callback() {
                                    @Override
                                    public void onItemClicked(int position) {
                                        DriveFile file = listFiles.get(position).getDriveId().asDriveFile();
                                        // Either checkbox leads to permanent deletion. With both
                                        // unchecked, the file is only moved to the Drive trash,
                                        // for example one later hidden from these lists because
                                        // they skip trashed entries.
                                        if (mPrefOverwrite.isChecked()) {
                                            new DeleteAsyncTask().execute(file);
                                        } else if (mPrefFolder.isChecked()) {
                                            new DeleteAsyncTask().execute(file);
                                        } else {
                                            file.trash(MainActivity.mGoogleApiClient);
                                        }
                                        // Closing the dialog runs its dismiss listener and
                                        // releases the buffer; the DriveFile was taken from the
                                        // metadata before this.
                                        materialDialog.dismiss();
                                    }
                                });
                                materialDialog = new MaterialDialog.Builder(getActivity()).title(R.string.googledrive_delete_files).dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        buffer.release();
                                    }
                                }).negativeText(R.string.button_abort).onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).adapter(filesRecycleAdapter, null).build();
                                materialDialog.show();
                            }
                        }
                    }
                });
                return false;
            }
        });

        mPrefFolder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Rebuilds and reconnects a connected client so that onConnected runs getFolder
                // again for the new target. Returning true lets the new checkbox value be saved.
                if (MainActivity.mGoogleApiClient != null && MainActivity.mGoogleApiClient.isConnected()) {
                    MainActivity.mGoogleApiClient.disconnect();
                    MainActivity.mGoogleApiClient = getApiClient();
                    MainActivity.mGoogleApiClient.connect();
                }
                return true;
            }
        });
        // Reflects whatever shared client exists when the screen is created, including a client
        // left over from an earlier visit.
        setStates();
    }

    @Override
    public void onResume() {
        if (MainActivity.mGoogleApiClient != null) {
            // Reconnects an existing shared client when the screen returns; setStates reflects the
            // state at this moment, and onConnected updates it again once the connection
            // completes.
            MainActivity.mGoogleApiClient.connect();
        }
        setStates();
        super.onResume();
    }
}
