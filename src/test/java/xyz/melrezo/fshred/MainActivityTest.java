/*
 * Robolectric tests that drive MainActivity from its launcher intent and check what a user would
 * see: buttons, toasts, dialogs, permission requests and started intents. The static helpers are
 * shared with the share tests. Most helpers idle the main looper first, so posted dialog work has
 * run before the latest dialog is read. Shredding tests use the shadowed external storage
 * directory and poll with waitFor until a toast reports the result.
 */
package xyz.melrezo.fshred;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Id of the title view inside an AppCompat alert dialog, read through text(TITLE).
     */
    static final int TITLE = android.support.v7.appcompat.R.id.alertTitle;
    /**
     * Both storage permissions, in the order the activity is expected to request them.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume until it is visible, so
        // tests can click views straight away.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static AlertDialog dialog() {
        // Idling runs queued main-thread work first, so a dialog shown by a click just made is
        // already the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms apart, about ten seconds in all. Each round idles the
        // main looper so results posted from other threads are delivered. The final assert fails
        // the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void waitForToast(String toast) throws InterruptedException {
        // valueOf turns a missing toast into "null" instead of throwing. startsWith lets callers
        // give only the fixed start of a message that ends with an error text.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toast));
    }

    static MainActivity openStorageList() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnShredStorage).performClick();
        assertEquals("Select Storage:", text(TITLE));
        return activity;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // The button's handler is delivered through a posted message, so one queued task is run to
        // carry out the press.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    static void pick(int position) {
        // Clicks the row at that position in the latest dialog's list; no view or row id is needed
        // for the click to reach the listener.
        dialog().getListView().performItemClick(null, position, 0);
    }

    static String last(ListAdapter items) {
        // Text of the last row, used to tell whether the list still ends with a "Show All" entry.
        return items.getItem(items.getCount() - 1).toString();
    }

    @Test
    public void launchShowsButtonsAndAsksForStorage() {
        MainActivity activity = launch();

        assertEquals("Shred Storage", ((Button) activity.findViewById(R.id.btnShredStorage)).getText().toString());
        assertEquals("Send Logs", ((Button) activity.findViewById(R.id.btnSendLogs)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLollipopStorageFramework).getVisibility());
        // Starting logcat fails under the test runner, and the activity is expected to report this
        // by toast rather than stop the launch.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to start logcat"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionHandler.PERMHANDLE_STORAGE, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
    }

    @Test
    public void permissionAnswerGrantedOrDenied() {
        MainActivity activity = launch();
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

        // A grant counts only when every result is granted; one denial or an empty result array
        // both give the warning.
        activity.onRequestPermissionsResult(PermissionHandler.PERMHANDLE_STORAGE, STORAGE, new int[]{granted, granted});
        assertEquals("Storage permissions granted successfully.", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(PermissionHandler.PERMHANDLE_STORAGE, STORAGE, new int[]{granted, denied});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This app will likely not work"));
        activity.onRequestPermissionsResult(PermissionHandler.PERMHANDLE_STORAGE, STORAGE, new int[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This app will likely not work"));
    }

    @Test
    public void rationaleIsShownBeforeAskingAgain() {
        // Because a rationale is wanted for the read permission, launch shows the explanation
        // dialog first. Nothing is requested until its positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity activity = launch();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("Storage Permissions", text(TITLE));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PermissionHandler.PERMHANDLE_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shredStorageFillsFreeSpaceThenDeletesIt() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File storage = Environment.getExternalStorageDirectory();
        // Registers 100 blocks for the storage path, with 10 free and 10 available, so the fill
        // has a small, known amount of space to write.
        ShadowStatFs.registerStats(storage, 100, 10, 10);
        MainActivity activity = openStorageList();
        Button button = (Button) activity.findViewById(R.id.btnShredStorage);

        pick(0);
        assertEquals("Start Shredding?", text(TITLE));
        // The expected text is built with number 0 and removable false, the display name of a
        // non-removable primary storage.
        assertTrue(text(android.R.id.message).contains(new StorageUtils.StorageInfo(storage.getPath(), false, false, 0).getDisplayName()));
        press(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(button.isEnabled());

        waitForToast("Shredded storage device successfully.");
        assertEquals(100, progress.getProgress());
        assertFalse(new File(storage, "shred.dat").exists());
        assertTrue(button.isEnabled());
        assertFalse(progress.isShowing());

        // A directory at the fill file's path makes the second run fail. The test checks the
        // failure toast and that the button is enabled again.
        assertTrue(new File(storage, "shred.dat/kept").mkdirs());
        button.performClick();
        pick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("Failed to shred storage device - ");
        assertTrue(button.isEnabled());
    }

    @Test
    public void storageListBranches() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openStorageList();
        ListAdapter first = dialog().getListView().getAdapter();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((StorageUtils.StorageInfo) first.getItem(0)).path);
        assertEquals("Show All", last(first));

        // Picking the last row, "Show All", reopens the list with every mount. That list includes
        // the root "/" read from the mount table of the machine running the test.
        pick(first.getCount() - 1);
        ListAdapter all = dialog().getListView().getAdapter();
        assertFalse("Show All".equals(last(all)));
        boolean root = false;
        for (int i = 0; i < all.getCount(); i++)
            root |= "/".equals(((StorageUtils.StorageInfo) all.getItem(i)).path);
        assertTrue(root);

        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        openStorageList();
        assertEquals(1, dialog().getListView().getAdapter().getCount());
    }

    @Test
    public void declinedOrUnwritableStorageIsNotShredded() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = openStorageList();
        pick(0);
        AlertDialog confirm = dialog();
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining leaves the confirmation as the latest dialog, so no progress dialog was
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() == confirm);
        assertTrue(activity.findViewById(R.id.btnShredStorage).isEnabled());

        File notADirectory = File.createTempFile("storage", ".img");
        // With external storage pointed at a regular file instead of a directory, confirming only
        // shows a toast. The latest dialog stays an AlertDialog, not a progress dialog.
        ShadowEnvironment.setExternalStorageDirectory(notADirectory.toPath());
        openStorageList();
        pick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("This storage device cannot be shredded.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void sendLogsStartsAnEmailWithTheLog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = launch();
        activity.findViewById(R.id.btnSendLogs).performClick();
        assertEquals("Send Logs?", text(TITLE));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling must start no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btnSendLogs).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        assertArrayEquals(new String[]{"support@fshred.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("FShred Logs", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The log goes out as a file URI for the path the activity saves it to.
        assertEquals(Uri.fromFile(new File(MainActivity.LOG_SAVE_PATH)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void storageTreeAnswerKeepsItsPermission() {
        MainActivity activity = launch();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        Intent result = new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The tree result is passed straight in with the storage framework's request code. Exactly
        // one persisted permission, for read and write on that tree, is expected to remain.
        activity.onActivityResult(LollipopStorageFramework.REQUEST_CODE, Activity.RESULT_OK, result);

        List<UriPermission> kept = activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, kept.size());
        assertEquals(tree, kept.get(0).getUri());
        assertTrue(kept.get(0).isReadPermission() && kept.get(0).isWritePermission());
    }
}
