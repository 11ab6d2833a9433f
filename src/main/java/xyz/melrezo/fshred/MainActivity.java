/*
 * Overwrites data with random bytes, either for files shared to the activity or for the free space
 * on a chosen storage volume. For ACTION_SEND or ACTION_SEND_MULTIPLE, onCreate passes each stream
 * Uri to shredFile(Uri), which shows a progress dialog and overwrites the file on a worker thread
 * through shredFile(File, ProgressDialog). The activity finishes when the shared counter
 * shredsRunning drops back to zero. Otherwise onCreate starts a logcat process writing to
 * LOG_SAVE_PATH and wires the buttons; storage shredding runs askStorage, then a confirmation
 * dialog, then shredStorage on a new thread, which posts its result back through handler. The
 * fields random, progress and handler are shared between the UI thread and these worker threads.
 */
package xyz.melrezo.fshred;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    public static final String LOG_SAVE_PATH = new File(Environment.getExternalStorageDirectory(), "fshredlog.txt").getPath();

    private Button btnShredStorage;
    private Button btnSendLogs;
    private Button btnLollipopStorageFramework;

    private Handler handler;
    private SecureRandom random;
    private ProgressDialog progress;

    /**
     * Byte count that shredStorage writes, taken from the volume's free blocks times block size.
     */
    private long shredSize;
    /**
     * File shreds started by shredFile(Uri) and not yet finished; it is changed only on the main
     * thread, and reaching zero finishes the activity.
     */
    private int shredsRunning;
    /**
     * Handle to the logcat child process; it stays null if exec failed.
     */
    private Process logcat;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Shared single item: no layout is set in this branch, so only the progress dialogs appear
        // until the shred ends the activity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            shredFile(fileUri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Each Uri gets its own dialog and thread; shredsRunning counts them so the activity
            // ends only after the last one completes.
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            for(final Uri uri : fileUris) {
                shredFile(uri);
            }
        } else {
            // Deleting the previous log means this launch starts with a fresh file; logcat writes
            // timestamped lines (-v time) using the given filter spec.
            new File(LOG_SAVE_PATH).delete();
            String[] logcatCmd = new String[]{"logcat", "-f", LOG_SAVE_PATH, "-v", "time", "xyz.melrezo.fshred:V"};

            try {
                logcat = Runtime.getRuntime().exec(logcatCmd);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed to start logcat for application. Please try restarting the app if you plan to send logs to the developer.", Toast.LENGTH_LONG).show();
            }

            // Bound to the main looper so shredStorage, which runs on a worker thread, can post
            // its UI updates.
            handler = new Handler(Looper.getMainLooper());
            setContentView(R.layout.activity_main);

            // The outcome arrives later in onRequestPermissionsResult.
            if (!PermissionHandler.hasStoragePermissions(this)) {
                PermissionHandler.requestStoragePermissions(this);
            }

            btnShredStorage = (Button) findViewById(R.id.btnShredStorage);
            btnShredStorage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing false first lists only the default volumes plus a "Show All" entry.
                    askStorage(new AsyncCallback<StorageUtils.StorageInfo>() {
                        @Override
                        public void callback(final StorageUtils.StorageInfo info) {
                            if (info == null) {
                                return;
                            }

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Probe before starting: the StatFs constructor fails on an
                                    // unusable path, and creating then deleting shred.dat checks
                                    // that the volume is writable. The probe runs for both Yes and
                                    // No; only after it passes does the switch return for any
                                    // button other than Yes, so a failed probe shows the error
                                    // toast even after No.
                                    try {
                                        new StatFs(info.path);

                                        File testWrite = new File(info.path, "shred.dat");
                                        testWrite.deleteOnExit();
                                        testWrite.createNewFile();
                                        testWrite.delete();

                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                break;
                                            default:
                                                return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), "This storage device cannot be shredded.", Toast.LENGTH_LONG).show();

                                        if (btnShredStorage != null)
                                            btnShredStorage.setEnabled(true);

                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }

                                        return;
                                    }

                                    // Kept in the field so shredStorage can update and cancel it;
                                    // it is not cancelable, so the user cannot dismiss it while
                                    // data is being written.
                                    progress = new ProgressDialog(MainActivity.this);
                                    progress.setTitle("Shredding Storage...");
                                    progress.setMessage("This may take a while depending on how much free space you have on your selected storage device.");
                                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progress.setIndeterminate(false);
                                    progress.setMax(100);
                                    progress.setProgress(0);
                                    progress.setCancelable(false);
                                    progress.show();

                                    // Stays disabled until shredStorage's posted runnable turns it
                                    // back on, which prevents a second fill from starting at the
                                    // same time.
                                    btnShredStorage.setEnabled(false);

                                    // The long write runs off the main thread so the UI stays
                                    // responsive.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            shredStorage(info.path);
                                        }
                                    }.start();
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Start Shredding?")
                                    .setMessage("Are you sure you would like to shred free space on " + info.getDisplayName() + "? This may take a long time depending on the storage device and how much free space is available.")
                                    .setPositiveButton("Yes", dialogClickListener)
                                    .setNegativeButton("No", dialogClickListener)
                                    .show();
                        }
                    }, false);
                }
            });

            btnSendLogs = (Button) findViewById(R.id.btnSendLogs);
            btnSendLogs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes builds an email intent with the log file attached; No
                                    // falls through the switch and does nothing.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/html");
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@fshred.example" });
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "FShred Logs");
                                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Logs attached."));
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + LOG_SAVE_PATH));
                                    startActivity(intent);
                                    break;
                            }
                        }
                    };

                    builder.setTitle("Send Logs?")
                            .setMessage("If you cannot shred any device for whatever reason, please click 'Yes' to initiate sending the app's logs by email to the developer. This will help fix any issues you are having shredding any particular storage device. Please note that no sensitive information is included in the log files.")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener)
                            .show();
                }
            });

            btnLollipopStorageFramework = (Button) findViewById(R.id.btnLollipopStorageFramework);
            // The Storage Access Framework button is always hidden here.
            btnLollipopStorageFramework.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results are forwarded to the Storage Access Framework helper only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopStorageFramework.handleActivityResult(this, requestCode, resultCode, resultData);
        }
    }

    /**
     * Builds a single-choice dialog of the writable volumes from StorageUtils.getStorageList(all)
     * and hands the chosen one to callback. A "Show All" entry reopens the dialog with all set to
     * true. Cancel dismisses the dialog without calling callback.
     */
    public void askStorage(final AsyncCallback<StorageUtils.StorageInfo> callback, final boolean all) {
        final List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList(all);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Select Storage:");

        final ArrayAdapter<StorageUtils.StorageInfo> arrayAdapter = new ArrayAdapter<StorageUtils.StorageInfo>(this, android.R.layout.select_dialog_singlechoice);
        for (StorageUtils.StorageInfo info : storages) {
            if (!info.readonly)
                arrayAdapter.add(info);
        }

        // The sentinel is added last so its index is always getCount() - 1; the toString override
        // supplies its label, because ArrayAdapter displays each item's toString.
        if (!all)
            arrayAdapter.add(new StorageUtils.StorageInfo("", false, false, -1) {
                @Override
                public String toString() {
                    return "Show All";
                }
            });

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: with three writable volumes, indexes 0 to 2 are volumes and 3 is "Show
                // All", so which == 3 with all false reopens the dialog. When all is true there is
                // no sentinel, so the last index is a real volume.
                if (which == arrayAdapter.getCount() - 1 && !all) {
                    askStorage(callback, true);
                } else {
                    StorageUtils.StorageInfo info = arrayAdapter.getItem(which);

                    if (callback != null)
                        callback.callback(info);
                }
            }
        });

        builderSingle.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the logcat process from writing the log after the activity is gone.
        if (logcat != null)
            logcat.destroy();
    }

    /**
     * Called when shredsRunning reaches zero in share mode, which closes the activity.
     */
    public void terminate() {
        super.onDestroy();
        finish();
    }

    /**
     * A regular file is overwritten in place with random data in 8 MiB chunks and then deleted. A
     * directory is handled depth-first, with each child shredded before the directory itself is
     * deleted. A path that is neither a file nor a directory is left untouched. Any IOException
     * propagates and aborts the rest of the walk.
     */
    private void shredFile(final File file, final ProgressDialog progress) throws IOException {
        // This method runs on a worker thread, so the dialog text is changed through the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setMessage("Shredding " + file.getName() + ".");
            }
        });

        // Resetting progress for each file lets the bar restart at 0 for every file the recursion
        // reaches.
        progress.setProgress(0);

        if (file.isFile()) {
            // The length is read before opening the stream, because opening it without append
            // truncates the file to zero; this value sets how many bytes are written back.
            final long fileBytes = file.length();
            long written = 0;

            FileOutputStream out = new FileOutputStream(file);
            byte[] writeBuffer = new byte[8 * 1024 * 1024];

            // The buffer is filled once up front and then refilled only when two nextBoolean calls
            // are both true, about one chunk in four, so consecutive chunks often repeat.
            random.nextBytes(writeBuffer);

            try {
                while (written < fileBytes) {
                    // The final chunk is cut to the bytes that remain: a 20 MiB file gets 8, 8 and
                    // 4 MiB writes. Because the minimum is at most 8 Mi, the int cast holds.
                    out.write(writeBuffer, 0, (int) Math.min(writeBuffer.length, fileBytes - written));
                    out.flush();

                    if (random.nextBoolean() && random.nextBoolean()) {
                        random.nextBytes(writeBuffer);
                    }

                    // The loop ends once written reaches or passes fileBytes; for a 20 MiB file
                    // the bar shows 40 and then 80 after the first two chunks. A zero-length file
                    // skips the loop and is simply deleted.
                    written += writeBuffer.length;
                    progress.setProgress((int) ((float) written / fileBytes * 100));
                }
            } finally {
                // The stream is closed even if a write throws; the exception then skips the
                // delete, so the file stays on disk.
                out.close();
            }

            file.delete();

            Log.i("ShredFile", "Shredded file successfully.");
        } else if (file.isDirectory()) {
            File[] subFiles = file.listFiles();

            // listFiles returns null when the directory cannot be read, and this stops the whole
            // shred.
            if (subFiles == null)
                throw new IOException("Cannot list " + file.getPath());

            for (File subFile : subFiles) {
                shredFile(subFile, progress);
            }

            file.delete();

            Log.i("ShredFile", "Shredded directory successfully.");
        }
    }

    @SuppressLint("TrulyRandom")
    public void shredFile(final Uri uri) {
        if (uri == null) {
            Toast.makeText(getApplicationContext(), "Failed to get path to this file (uri == null).", Toast.LENGTH_LONG).show();
        } else {
            if (random == null)
                random = new SecureRandom();

            // Only the Uri's path component is used, so this works only when that path names a
            // real file.
            final File file = new File(uri.getPath());
            // Captured before shredding, because afterwards the file no longer exists; it chooses
            // the wording of the success toast.
            final boolean isFile = file.isFile();

            final ProgressDialog progress = new ProgressDialog(MainActivity.this);
            progress.setTitle("Shredding File...");
            progress.setMessage("Shredding " + file.getName() + ".");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.setMax(100);
            progress.setProgress(0);
            progress.setCancelable(false);
            progress.show();
            // The increments happen in onCreate's loop, and every decrement is posted to the UI
            // thread, so no decrement can run until all Uris have been counted.
            shredsRunning++;

            new Thread() {
                @Override
                public void run() {
                    try {
                        // A missing file is reported through the same failure toast as any other
                        // IOException.
                        if (!file.exists())
                            throw new FileNotFoundException(uri.toString());

                        shredFile(file, progress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Shredded " + (isFile ? "file" : "directory") + ".", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Failed to shred file - " + e.toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    try {
                        // A short pause keeps the final progress visible before the dialog closes.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();

                            // The last shred to finish ends the activity.
                            if (--shredsRunning == 0)
                                terminate();
                        }
                    });
                }
            }.start();
        }
    }

    @SuppressLint({"TrulyRandom", "NewApi"})
    public void shredStorage(String rootPath) {
        File path = new File(rootPath);
        File shredPath = new File(path, "shred.dat");
        StatFs stats = new StatFs(path.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shredSize = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        } else {
            // The cast to long comes before the multiply: for example, 1,000,000 blocks of 4096
            // bytes is 4,096,000,000, which is larger than the int range.
            shredSize = (long) stats.getAvailableBlocks() * stats.getBlockSize();
        }

        // Removes a shred.dat left over from an earlier run; deleteOnExit registers one more
        // removal for when the VM exits.
        if (shredPath.exists()) {
            shredPath.delete();
        }

        shredPath.deleteOnExit();

        // Holds the success message unless an IOException replaces it with the error text.
        String result = "Shredded storage device successfully.";
        FileOutputStream fout = null;

        try {
            SecureRandom random = new SecureRandom();
            fout = new FileOutputStream(shredPath);
            byte[] writeBuffer = new byte[8 * 1024 * 1024];
            long written = 0;

            random.nextBytes(writeBuffer);

            // Uses the same chunk sizing and occasional refill as the file shred. Progress is
            // computed in double and set only while the dialog is showing.
            while (written < shredSize) {
                fout.write(writeBuffer, 0, (int) Math.min(writeBuffer.length, shredSize - written));
                fout.flush();

                if (random.nextBoolean() && random.nextBoolean()) {
                    random.nextBytes(writeBuffer);
                }

                written += writeBuffer.length;
                if (progress != null && progress.isShowing())
                    progress.setProgress((int) ((double) written / shredSize * 100.0));
            }

            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = "Failed to shred storage device - " + e.toString();

            // After a failed write the stream is closed here, since the close at the end of the
            // try block was skipped.
            try {
                if (fout != null)
                    fout.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }

        final String message = result;

        // The fill file is deleted on both success and failure, so the space it took is released.
        if (shredPath.exists()) {
            shredPath.delete();
        }

        // UI work is posted to the main thread: the button is re-enabled, the result is shown and
        // the dialog is cancelled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (btnShredStorage != null)
                    btnShredStorage.setEnabled(true);

                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();

                if (progress != null && progress.isShowing())
                    progress.cancel();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionHandler.PERMHANDLE_STORAGE: {
                // Storage is treated as granted only when exactly two results come back and both
                // are granted; any other shape shows the warning.
                if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "This app will likely not work if you do not grant it storage permissions.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Storage permissions granted successfully.", Toast.LENGTH_SHORT).show();
                }

                return;
            }
        }
    }
}
