/*
 * Backs up and restores the app's local data through the Google Drive app-data folder of a Google
 * account the user picks. Each button click starts a pre-check AsyncTask. The task lists the
 * remote app-data files and measures file sizes and free space, then hands a three-element stats
 * array to handleBackupPreCheck or handleRestorePreCheck. Those handlers may ask the user to
 * confirm before launching BackupTask or RestoreTask. A backup deletes every remote app-data file,
 * then uploads the visit database and each entry of the files directory; a restore downloads every
 * remote file back to the device. The Drive client, credential, preferences and cached data size
 * are shared state set up in onCreate and refreshed in onResume, and onResume is the only place
 * that enables the backup and restore buttons.
 */
package org.evnodex.npspassport;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click listener, so all three buttons share one onClick that tells them
 * apart by object identity.
 */
public class BackupRestoreActivity extends Activity implements View.OnClickListener {

    /**
     * OAuth2 credential for the drive.appdata scope. Its account name comes from preferences in
     * onCreate and from the account picker, and the drive client signs every request with it.
     */
    public GoogleAccountCredential credential;
    public Button setAccountButton;

    public Button restoreButton;
    public Button backupButton;

    /**
     * The "DriveBackupRestore" store holds the keys gDriveSelectedAccountName, lastBackupTime and
     * driveRootUrl, all read or written in this class.
     */
    public SharedPreferences preferences;
    public String selectedAccountName;
    /**
     * Built once in onCreate and passed to every pre-check and transfer task. uploadFiles reads
     * this field directly, while deleteExistingBackup uses its parameter; both are the same object
     * when the task starts through startBackup.
     */
    public Drive drive;
    /**
     * Byte size of local app data, set by displayAppDataUsage in onResume and after a restore.
     * handleBackupPreCheck compares remote space against it, so it stays 0 until that display has
     * run.
     */
    public long appDataUsage;

    /**
     * doInBackground casts params[0] to Context and params[1] to Drive, so the argument order here
     * must match.
     */
    void startBackup() {
        new BackupTask(this).execute(this, drive);
    }

    void startRestore() {
        new RestoreTask(this).execute(this, drive);
    }

    /**
     * Runs only after a restore that ended without an IOException, calling the application's visit
     * store save methods on the restored database.
     */
    void reloadAppData() {
        VisitDbHelper visitDb = ((PassportApplication) getApplication()).getVisitStore();
        visitDb.saveVisitedParkCount();
        visitDb.saveVisitedParks();
        visitDb.saveParksToVisitCount();
    }
    /**
     * Transfers run on a background thread. Progress values are (max, step) pairs, and a step of 0
     * only sets the maximum. Errors are kept in lastError instead of being thrown, so
     * onPostExecute on the UI thread chooses between the alert and recording the backup time.
     */
    private class BackupTask extends AsyncTask<Object, Integer, Void> {

        public Activity activity;
        ProgressDialog progressDialog;

        public BackupTask(Activity activity) {
            this.activity = activity;
            // The dialog is built in the constructor, so the task must be created on the UI thread
            // with an Activity context; onPreExecute shows it.
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setMessage("Beginning Backup. Please don't leave these screen until complete. This might take a lot of time.");
            progressDialog.setTitle("Backup Progress");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Void doInBackground(Object... params) {

            Context context = (Context) params[0];
            Drive drive = (Drive) params[1];
            try {
                // The remote set is deleted before anything is uploaded. A failure during upload
                // therefore leaves Drive with only part of a backup, and a failure during deletion
                // skips the upload entirely.
                deleteExistingBackup(drive);
                uploadFiles(context, drive);

            } catch (IOException e) {
                lastError = e;
            }

            return null;
        }

        /**
         * A null value here means success. Only the first exception is stored, because the try
         * block stops at it.
         */
        protected IOException lastError;

        protected void uploadFiles(Context context, Drive drive) throws IOException {

            // Only the direct entries of the files directory are taken. Each one is uploaded as
            // its own Drive file typed image/jpeg.
            java.io.File[] files = context.getFilesDir().listFiles();

            // The visit database lives outside the files directory, so it is uploaded on its own
            // as the first of files.length + 1 steps.
            java.io.File visitsFile = context.getDatabasePath("visit_data");

            // Example: with 4 entries in the files directory, the maximum becomes 5, and this call
            // with step 0 leaves the bar at 0.
            publishProgress(files.length + 1, 0);

            int i = 1;

            File body = new File();
            body.setTitle("visit_data");
            // The parent id "appdata" puts the file in the Drive app-data folder, which is the
            // folder the "'appdata' in parents" queries list for deletion and restore.
            body.setParents(Arrays.asList(new ParentReference().setId("appdata")));

            // RestoreTask looks for this MIME type to send the file back to the database path, so
            // the two strings must stay identical.
            FileContent mediaContent = new FileContent("application/x-sqlite3", visitsFile);

            // execute blocks on the network. A null result is only logged, and the loop still goes
            // on to upload the remaining files.
            File uploadedFile = BackupRestoreActivity.this.drive.files().insert(body, mediaContent).execute();

            Log.d("*", "Attempting to upload file: "
                    + visitsFile.getName());

            if (uploadedFile == null)
                Log.d("*", "Error uploading visits DB: "
                        + visitsFile.getName());

            // The database counts as the first step.
            publishProgress(files.length + 1, i++);

            // Each local file name becomes the Drive title, and RestoreTask uses that title as the
            // output name under the files directory, so the names survive a round trip.
            for (java.io.File f : files) {

                Log.d("*", "Attempting to upload file: "
                        + f.getName());

                File body2 = new File();
                body2.setTitle(f.getName());
                body2.setParents(Arrays.asList(new ParentReference().setId("appdata")));

                FileContent mediaContent2 = new FileContent("image/jpeg", f);

                uploadedFile = BackupRestoreActivity.this.drive.files().insert(body2, mediaContent2).execute();
                if (uploadedFile == null)
                    Log.d("*", "Error uploading file: " + f.getName());

                publishProgress(files.length + 1, i++);
            }
        }

        /**
         * Collects every page of the listing before deleting anything. An IOException from any
         * list or delete call propagates to doInBackground, which leaves the files not yet deleted
         * on Drive and skips the upload.
         */
        protected void deleteExistingBackup(Drive service) throws IOException {
            List<File> result = new ArrayList<File>();
            Drive.Files.List request = service.files().list();
            request.setQ("'appdata' in parents");

            // Each execute returns one page and sets the next page token on the request. The loop
            // ends when that token is null or empty; a listing of 3 pages takes 3 executes, and
            // the third returns no token.
            do {
                FileList files = request.execute();

                result.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            for (File f : result) {
                service.files().delete(f.getId()).execute();
            }

        }

        /**
         * On success the current time is stored and the label is refreshed. The dialog is
         * dismissed and the toast is shown in both branches.
         */
        protected void onPostExecute(Void result) {

            Log.d("*", "Backup Done!");

            if (lastError != null)
            {
                Log.d("***>", "Got a straight-up IO Exception.");
                showAlert(
                        "I/O Error",
                        "There was an error while reading or transferring a file during backup. Your backup may be in a corrupted stated. Please make sure you have a good network connection and try again.");
            } else {
                recordBackupTime();
                displayLastBackup();
            }
            progressDialog.dismiss();
            Toast.makeText(activity, "Backup complete.", Toast.LENGTH_SHORT).show();
        };

        /**
         * setMax is called with the same value every time. The bar advances only for steps above
         * 0, so the sequence (5,0), (5,1), …, (5,5) ends with the bar at 5 of 5.
         */
        protected void onProgressUpdate(Integer... progress) {

            Log.d("*", "Progress update: " + progress[0]);

            progressDialog.setMax(progress[0]);

            if (progress[1] > 0)
                progressDialog.incrementProgressBy(1);

        };

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        };
    }



    /**
     * Works like BackupTask but downloads. It is started only from handleRestorePreCheck, after
     * the user confirms.
     */
    private class RestoreTask extends AsyncTask<Object, Integer, Void> {

        Activity activity;
        ProgressDialog progressDialog;

        public RestoreTask(Activity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setMessage("Beginning Restore. Please don't leave these screen until complete. This might take a lot of time.");
            progressDialog.setTitle("Restore Progress");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Void doInBackground(Object... params) {

            Context context = (Context) params[0];
            Drive drive = (Drive) params[1];
            try {
                restoreFiles(context, drive);

            } catch (IOException e) {
                lastError = e;
            }

            return null;
        }

        protected IOException lastError;

        protected void restoreFiles(Context context, Drive drive) throws IOException {

            java.io.File rootPath = context.getFilesDir();

            // The full listing is fetched up front so its size can serve as the progress maximum
            // before any download starts.
            List<File> files = listAppDataFiles(drive);

            int numFiles = files.size();
            int i = 0;

            publishProgress(numFiles, i);

            for (File f : files) {

                java.io.File download;

                // Only the file typed "application/x-sqlite3" goes back to the "visit_data"
                // database path. Any other file is written into the files directory under f.getTitle(),
                // replacing a local file with the same name.
                if (f != null && f.getMimeType().equals("application/x-sqlite3")) {
                    download = context.getDatabasePath("visit_data");
                    // deleteDatabase removes the current database file and its companion files
                    // before the downloaded copy is written to the same path.
                    context.deleteDatabase("visit_data");
                } else
                    download = new java.io.File(rootPath, f.getTitle());

                // A null stream becomes an IOException that stops the loop. Files written before
                // it stay on disk, and the files after it are not restored.
                InputStream is = openDownloadStream(drive, f);
                if (is == null)
                    throw new IOException("Could not download " + f.getTitle());

                Log.d("R****>", "Restore path is: " + download.getPath());

                // Both streams are closed whether or not the copy completes.
                OutputStream out = new FileOutputStream(download);

                // The copy moves 1024-byte chunks until read returns -1 at end of stream.
                byte buf[] = new byte[1024];
                int len;
                try {
                    while ((len = is.read(buf)) != -1)
                        out.write(buf, 0, len);
                    out.flush();
                } finally {
                    is.close();
                    out.close();
                }

                publishProgress(numFiles, ++i);
            }
        }

        /**
         * The GET goes through the drive client's request factory, so it carries the same
         * credential as the API calls.
         */
        private InputStream openDownloadStream(Drive drive, File f) {
            InputStream ret = null;

            // Returns null when f.getDownloadUrl() is null or empty, or when the request throws. That
            // IOException is printed here; restoreFiles then fails the restore with its own.
            if (f.getDownloadUrl() != null && f.getDownloadUrl().length() > 0) {
                try {

                    ret = drive.getRequestFactory().buildGetRequest(new GenericUrl(f.getDownloadUrl())).execute().getContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }

        /**
         * Uses the same paging loop as deleteExistingBackup but returns the collected list instead
         * of deleting it.
         */
        private List<File> listAppDataFiles(Drive service) throws IOException {

            List<File> result = new ArrayList<File>();
            Drive.Files.List request = service.files().list();
            request.setQ("'appdata' in parents");

            do {
                FileList files = request.execute();

                result.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return result;
        }

        /**
         * On success the visit data is reloaded and appDataUsage is recomputed for the label. No
         * backup time is recorded for a restore.
         */
        protected void onPostExecute(Void result) {

            if (lastError != null)
            {
                Log.d("***>", "Got a straight-up IO Exception.");
                showAlert(
                        "I/O Error",
                        "There was an error while reading or transferring a file during restore. Your restore operation may not have completed.");
            } else {
                reloadAppData();
                displayAppDataUsage();
            }
            progressDialog.dismiss();
            Toast.makeText(activity, "Restore complete.", Toast.LENGTH_SHORT).show();
        };

        protected void onProgressUpdate(Integer... progress) {
            Log.d("*", "Progress update: " + progress[0]);
            progressDialog.setMax(progress[0]);
            if (progress[1] > 0)
                progressDialog.incrementProgressBy(1);
        };

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        };
    }

    /**
     * Lists the remote set off the UI thread and returns {count, total size, free bytes}.
     * handlePreCheckResult then chooses between auth recovery, an alert, or handleRestorePreCheck.
     */
    private class RestorePreCheckTask extends AsyncTask<Drive, Void, Long[]> {

        protected IOException lastError;

        private List<File> listAppDataFiles(Drive service) throws IOException {

            List<File> result = new ArrayList<File>();
            Drive.Files.List request = service.files().list();
            request.setQ("'appdata' in parents");

            do {
                FileList files = request.execute();

                result.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return result;
        }

        /**
         * Returns {file count, sum of f.getFileSize() over files where it is non-null, free device bytes},
         * or null after an IOException, which is then held in lastError.
         */
        protected Long[] computeRestoreStats(Drive... drives) {
            Long[] ret = null;
            List<File> files;
            int numFiles = 0;
            long totalSize = 0;
            long freeSpace = 0;

            try {
                // Free space is measured on the device, because a restore writes locally.
                freeSpace = AppUtils.getAvailableDiskBytes();
                files = listAppDataFiles(drives[0]);
                numFiles = files.size();

                for (File f : files) {
                    // Files with a null size add nothing. A set whose sizes are all null totals 0,
                    // which handleRestorePreCheck treats as an error.
                    if (f.getFileSize() != null)
                        totalSize += f.getFileSize();
                }

                Log.d("***>", "Total Files: " + numFiles + ", and total Size: " + totalSize);
                ret = new Long[3];
                ret[0] = (long) numFiles;
                ret[1] = totalSize;
                ret[2] = freeSpace;

            } catch (IOException e) {
                lastError = e;
            }

            return ret;
        }

        @Override
        protected Long[] doInBackground(Drive... params) {
            return computeRestoreStats(params);
        }

        @Override
        protected void onPostExecute(Long[] results) {
            handlePreCheckResult(results);
        }

        /**
         * UserRecoverableAuthIOException is a subclass of GoogleAuthIOException, so it must be
         * tested first. Swapping the two branches would show the alert instead of the consent
         * screen.
         */
        protected void handlePreCheckResult(Long[] stats) {

            if (lastError != null && lastError instanceof UserRecoverableAuthIOException) {

                Log.d("***>", "Got an UserRecoverableAuthIOException");
                UserRecoverableAuthIOException recoverable = (UserRecoverableAuthIOException) lastError;
                // 8: authorization request
                startActivityForResult(recoverable.getIntent(), 8);

            } else if (lastError != null && lastError instanceof GoogleAuthIOException) {

                Log.d("***>", "Got an AuthIOException");
                showAlert(
                        "Authentication Error",
                        "There was an error authenticating with Google Drive. Please verify you have selected a valid Google Account, that you are connected to a network, and please try again.");

            } else if (lastError != null) {

                Log.d("***>", "Got a straight-up IO Exception.");
                showAlert(
                        "I/O Error",
                        "There was an error while reading or transferring a file during restore. Your restore operation may not have completed.");

            } else {
                Log.d("***>", "We are OK. Process data and prompt the user to continue");
                handleRestorePreCheck(stats);
            }

        }
    }

    /**
     * Has the same shape as RestorePreCheckTask, but its free-space figure is the Drive quota,
     * because a backup writes remotely.
     */
    private class BackupPreCheckTask extends AsyncTask<Drive, Void, Long[]> {

        protected IOException lastError;

        private List<File> listAppDataFiles(Drive service) throws IOException {

            List<File> result = new ArrayList<File>();
            Drive.Files.List request = service.files().list();
            request.setQ("'appdata' in parents");

            do {
                FileList files = request.execute();

                result.addAll(files.getItems());

                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return result;
        }

        /**
         * stats[1] is the size of the current remote backup, which BackupTask would delete.
         * handleBackupPreCheck adds it back to the free quota.
         */
        protected Long[] computeBackupStats(Drive... drives) {
            Long[] ret = null;
            List<File> files;
            int numFiles = 0;
            long totalSize = 0;
            long freeSpace = 0;

            try {
                freeSpace = getFreeSpace(drives[0]);
                files = listAppDataFiles(drives[0]);
                numFiles = files.size();

                for (File f : files) {
                    if (f.getFileSize() != null)
                        totalSize += f.getFileSize();
                }

                Log.d("***>", "Total Files: " + numFiles + ", and total Size: " + totalSize);
                ret = new Long[3];
                ret[0] = (long) numFiles;
                ret[1] = totalSize;
                ret[2] = freeSpace;

            } catch (IOException e) {
                lastError = e;
            }

            return ret;
        }

        /**
         *
         * @param service
         *            - An authorized Drive service
         * @return Free Space (in bytes)
         * @throws IOException
         *             on API calls failing
         */
        protected long getFreeSpace(Drive service) throws IOException {

            About drive = service.about().get().execute();

            // Free quota is total minus used. Example: a total of 15,000,000,000 and a used value
            // of 14,000,000,000 give 1,000,000,000. A null About gives 0.
            return drive != null ? drive.getQuotaBytesTotal() - drive.getQuotaBytesUsed() : 0;
        }

        @Override
        protected Long[] doInBackground(Drive... params) {
            return computeBackupStats(params);
        }

        @Override
        protected void onPostExecute(Long[] results) {
            handlePreCheckResult(results);
        }

        protected void handlePreCheckResult(Long[] stats) {

            if (lastError != null && lastError instanceof UserRecoverableAuthIOException) {

                Log.d("***>", "Got an UserRecoverableAuthIOException");
                UserRecoverableAuthIOException recoverable = (UserRecoverableAuthIOException) lastError;
                // 8: authorization request
                startActivityForResult(recoverable.getIntent(), 8);

            } else if (lastError != null && lastError instanceof GoogleAuthIOException) {

                Log.d("***>", "Got an AuthIOException");
                showAlert(
                        "Authentication Error",
                        "There was an error authenticating with Google Drive. Please verify you have selected a valid Google Account, that you are connected to a network, and please try again.");

            } else if (lastError != null) {

                Log.d("***>", "Got a straight-up IO Exception.");
                showAlert(
                        "I/O Error",
                        "There was an error while reading or transferring a file during backup. Your backup may be in a corrupted stated. Please make sure you have a good network connection and try again. ");

            } else {

                Log.d("***>", "We are OK. Process data and prompt the user to continue");
                handleBackupPreCheck(stats);
            }
        }
    }

    void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setTitle(title);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Example: 3 remote files totalling 200 MB, 100 MB of free quota and 250 MB of local data give
     * 100 + 200 > 250, so the overwrite confirmation is shown.
     */
    void handleBackupPreCheck(Long[] stats) {

        Log.d("***>", "backupPreCheckProcessResults");

        // When any remote file exists and Drive has room, the user must confirm first, because
        // BackupTask deletes the whole remote set before uploading.
        if (stats[0] > 0 && stats[2] + stats[1] > appDataUsage) {
            Log.d("***>", "Performing Backup BUT OVERWRITING OLD FILES");

            // If remote files present. Prompt user about overwriting
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(
                    "Continuing with this backup operation will delete any existing backup on Google Drive and replace it with the items currently on your device. Do you want to continue?")
                    .setTitle("Backup Alert");

            builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startBackup();
                }
            });

            builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // user cancelled. Return to main UI
                }
            });

            AlertDialog dialog1 = builder1.create();
            dialog1.show();

        } else if (stats[0] > 0 || appDataUsage > 0) {
            if (stats[2] + stats[1] > appDataUsage) {
                startBackup();
            } else {
                showAlert(
                        "Backup Alert",
                        "Your Google Drive account does not appear to have enough space to complete the backup operation. Please delete unused items or upgrade your Google Drive storage space to continue.");
            }
        } else
            startBackup();

    }

    /**
     * stats[1] must be strictly below the free device bytes. Example: a 50 MB backup on a device
     * with 2 GB free gets the confirmation. A count of 0 gives the empty-backup alert, and files
     * with a total size of 0 give the generic error.
     */
    void handleRestorePreCheck(Long[] stats) {

        Log.d("***>", "restorePreCheckProcessResults");

        if (stats[0] <= 0) {
            Log.d("***>", "No remote files to restore. Stop.");
            showAlert(
                    "Restore Alert",
                    "Your remote backup contains no files. There is nothing to restore. If you believe you believe you have recieved this message in error please verify your Google account, check your network connection, and try again.");

        } else if (stats[1] > 0) {
            if (stats[1] < stats[2]) {

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(
                        "Are you sure you want to restore the current backup on Google Drive to this device?")
                        .setTitle("Restore Alert");

                builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startRestore();
                    }
                });

                builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // user cancelled. Return to main UI
                    }
                });

                AlertDialog dialog = builder1.create();
                dialog.show();
            } else {
                showAlert(
                        "Restore Alert",
                        "Your device does not appear to have enough space to complete the restore operation. Please delete unused items to create some space to continue.");
            }
        } else {
            Log.d("***>", "This is an unknown error. Stop");
            showAlert("Restore Alert",
                    "There was an error while trying to restore your backup. Please try again.");
        }
    }

    /**
     * The chosen account returns through onActivityResult under request code 4.
     */
    void startAccountPicker() {

        // 4: account picker request
        startActivityForResult(credential.newChooseAccountIntent(), 4);
    }

    void startBackupPreCheck() {
        // Only params[0] is read by computeBackupStats, so the two trailing nulls are unused
        // entries in the varargs array.
        new BackupPreCheckTask().execute(drive, null, null);
    }

    void startRestorePreCheck() {
        VisitDbHelper visitDb = ((PassportApplication) getApplication()).getVisitStore();

        // A restore is refused while any local visits exist, so downloaded data never lands on top
        // of an existing visit database.
        if (visitDb.hasVisits()) {
            showAlert(
                    "Restore Alert",
                    "Your app already contains data. You can not overwrite existing visit data. Please delete all existing visits or reinstall the application before attempting to restore from a backup.");
        } else
            new RestorePreCheckTask().execute(drive, null, null);
    }

    /**
     * commit writes synchronously, so the next onCreate reads this name back. Updating the
     * credential lets onResume enable the buttons when the activity returns from the picker.
     */
    private void setSelectedAccount(String accountName) {
        // Set username
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gDriveSelectedAccountName", accountName);
        editor.commit();
        credential.setSelectedAccountName(accountName);
        selectedAccountName = accountName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 comes from the Play Services error dialog shown in onResume, and code 4 from
        // startAccountPicker.
        switch (requestCode) {
            case 2: // Google Play Services error dialog
                showAlert("Requirements Error",
                        "Your device does not appear to have Google Play Services Installed.");
                break;
            case 4: // account picker
                // Nothing is stored if the picker returns without an account name.
                if (data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        setSelectedAccount(accountName);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Compares by reference against the button fields assigned in onCreate.
        if (v == setAccountButton)
            startAccountPicker();
        else if (v == restoreButton)
            startRestorePreCheck();
        else if (v == backupButton)
            startBackupPreCheck();

    }

    public void displayLastBackup() {
        // The default of 0 makes formatLastBackupTime return its "No Record" text.
        long lastVisit = preferences.getLong("lastBackupTime", 0);
        TextView textView = (TextView) findViewById(R.id.lastBackupDisplay);
        textView.setText("Last Backup From This Device: " + formatLastBackupTime(lastVisit));
    }

    public void displayAppDataUsage() {
        TextView textView = (TextView) findViewById(R.id.totalDataDisplay);
        // The value is cached in appDataUsage as well as displayed, and SI units (powers of 1000)
        // are used for the label.
        appDataUsage = AppUtils.getFilesDirSize(this);
        textView.setText("Total App Data Usage: " + formatByteSize(appDataUsage, true));
    }

    public void recordBackupTime() {
        // Loads preferences here if this runs before onCreate has set the field.
        if (preferences == null)
            preferences = getSharedPreferences("DriveBackupRestore", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // We only store one set of backup. Date is inlcuded for recordkeeping
        // purposes
        editor.putLong("lastBackupTime", new Date().getTime());
        editor.commit();
    }

    public String formatLastBackupTime(long lastVisit) {
        String text = "No Record of Previous Backup";

        if (lastVisit > 0) {
            // The pattern gives the full month name, a two-digit day, a four-digit year and
            // 12-hour time with an AM/PM marker, in the default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy - hh:mm a");
            Date date = new Date(lastVisit);
            text = formatter.format(date);
        }

        return text;
    }

    /**
     * Example with SI units: 1500 bytes gives exp 1 and prefix "k", then 1500 / 1000 produces "1.5
     * kB". With binary units, 2048 gives "2.0 KiB", and anything below the unit is printed as
     * plain bytes, such as "999 B".
     */
    public String formatByteSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the floored logarithm of bytes in the unit base. A long tops out near 9.2e18, so
        // exp stays between 1 and 6, which matches the six prefix letters.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        AppUtils.configureActionBar(this, true);

        setAccountButton = (Button) findViewById(R.id.setAccountButton);
        setAccountButton.setOnClickListener(this);

        restoreButton = (Button) findViewById(R.id.restoreButton);
        restoreButton.setOnClickListener(this);

        backupButton = (Button) findViewById(R.id.backupButton);
        backupButton.setOnClickListener(this);

        preferences = getSharedPreferences("DriveBackupRestore", Context.MODE_PRIVATE);
        selectedAccountName = preferences.getString("gDriveSelectedAccountName", "");

        credential = GoogleAccountCredential.usingOAuth2(this,
                Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.appdata"}));
        credential.setSelectedAccountName(selectedAccountName);

        // A "driveRootUrl" preference, if present, replaces the default API root. Otherwise
        // Drive.DEFAULT_ROOT_URL is used.
        drive =
                new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setRootUrl(preferences.getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("org.evnodex.npspassport").build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    /**
     * The buttons are disabled first and re-enabled only when Play Services is available and an
     * account name is set. The labels are refreshed on every resume, and that refresh also
     * recomputes appDataUsage.
     */
    @Override
    public void onResume() {

        // Disable app buttons
        restoreButton.setEnabled(false);
        backupButton.setEnabled(false);

        int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A nonzero result means Play Services is not usable. The error dialog uses request code
        // 2, which onActivityResult answers with an alert, and the buttons stay disabled.
        if (checkResult != 0) {
            GooglePlayServicesUtil
                    .getErrorDialog(checkResult, this, 2).show();
        } else {
            // Check authorization
            if (credential.getSelectedAccount() == null || credential.getSelectedAccountName().equals("")) {
                setAccountButton.setText("Set Google Account");
            } else {
                setAccountButton.setText(credential.getSelectedAccountName());

                // Enable restore and backup buttons only if we got preferred
                // account
                restoreButton.setEnabled(true);
                backupButton.setEnabled(true);
            }

            // Get last backup date
            displayLastBackup();

            // Get total data usage
            displayAppDataUsage();
        }

        super.onResume();
    }

}
