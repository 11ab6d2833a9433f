/*
 * Robolectric tests for shredding files that other apps share to MainActivity. Each test writes
 * known bytes into a temporary folder and launches the activity with a single or multiple send
 * intent of any type. It then polls with the shared helpers until a toast, or the activity
 * finishing, shows the work is done. Checks cover overwriting before deletion, several files, a
 * directory, missing or unopenable URIs, a running program, and the share sheet resolving to the
 * activity.
 */
package xyz.melrezo.fshred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.melrezo.fshred.MainActivityTest.waitFor;
import static xyz.melrezo.fshred.MainActivityTest.waitForToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Known bytes, so a test can show they were replaced and not only unlinked.
     */
    static final byte[] CONTENT = "secret data that must not stay on the disk".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File secret(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), CONTENT);
        return file;
    }

    static Activity share(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.setType("*/*")).setup().get();
    }

    static Intent send(File file) {
        // A null file leaves EXTRA_STREAM present but null, the case reported as "uri == null".
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file == null ? null : Uri.fromFile(file));
    }

    @Test
    public void sharedFileIsOverwrittenAndDeleted() throws Exception {
        File file = secret("a.txt");
        File link = new File(folder.getRoot(), "link");
        // A hard link to the same data survives the delete, so the test can read what was written
        // over the content.
        Files.createLink(link.toPath(), file.toPath());

        Activity activity = share(send(file));
        assertEquals("Shredding File...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());

        waitForToast("Shredded file.");
        assertFalse(file.exists());
        byte[] after = Files.readAllBytes(link.toPath());
        assertEquals(CONTENT.length, after.length);
        // The link shows the same length but different bytes, so the file was overwritten in place
        // before it was removed.
        assertFalse(Arrays.equals(CONTENT, after));
        waitFor(activity::isFinishing);
    }

    @Test
    public void severalSharedFilesAreShredded() throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File[] files = {secret("a.txt"), secret("b.txt")};
        for (File file : files)
            uris.add(Uri.fromFile(file));

        Activity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        waitFor(activity::isFinishing);
        assertFalse(files[0].exists() || files[1].exists());
        // One progress dialog per shared file, each finished at 100 and dismissed.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals(100, ((ProgressDialog) dialog).getProgress());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void sharedFolderMissingUriAndUnwritableFile() throws Exception {
        File dir = folder.newFolder("dir");
        File inner = secret("dir/inner.txt");
        share(send(dir));
        waitForToast("Shredded directory.");
        // The inner file and the directory are both gone, so the directory is shredded along with
        // its contents.
        assertFalse(inner.exists() || dir.exists());

        share(send(null));
        assertEquals("Failed to get path to this file (uri == null).", ShadowToast.getTextOfLatestToast());

        // A running program's file can't be opened for writing, even by root.
        File program = folder.newFile("program");
        // The copy leaves the system program untouched. While the copy runs for 30 seconds,
        // shredding it must fail and leave it in place.
        Files.copy(Paths.get("/bin/sleep"), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
        program.setExecutable(true);
        Process running = new ProcessBuilder(program.getPath(), "30").start();
        try {
            share(send(program));
            waitForToast("Failed to shred file - ");
            assertTrue(program.exists());
        } finally {
            // Stops the copy even when an assertion fails, so no process outlives the test.
            running.destroy();
        }

        // A content URI that cannot be opened under the test runner gives FileNotFoundException,
        // which is reported in the toast.
        share(send(null).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1")));
        waitForToast("Failed to shred file - java.io.FileNotFoundException: content://media/external/file/1");
    }

    @Test
    public void shareSheetOffersFShred() {
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            // Resolution goes through the manifest's share filters: both a single and a multiple
            // send of an image in the default category must pick MainActivity.
            Intent intent = new Intent(action).setType("image/png").addCategory(Intent.CATEGORY_DEFAULT);
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        }
    }
}
