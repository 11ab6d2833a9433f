/*
 * Wraps the Storage Access Framework's document-tree picker. startIntent launches the system
 * picker, and handleActivityResult takes a persistable read/write grant on the chosen tree; the
 * host activity must forward its onActivityResult calls to it. Picked URIs can be appended one per
 * line to uris.txt in the app's private files directory, and loadUrisAndRequestPermissions reads
 * that file back line by line.
 */
package xyz.melrezo.fshred;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopStorageFramework {
    /**
     * Tags the picker launch so handleActivityResult can pick out its own result among the others
     * the activity receives.
     */
    public static final int REQUEST_CODE = 3812;

    public static void startIntent(Activity context) {
        // ACTION_OPEN_DOCUMENT_TREE lets the user choose a whole directory tree rather than one
        // document; the choice arrives later in the activity's onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void loadUrisAndRequestPermissions(Context context) {
        File store = new File(context.getFilesDir(), "uris.txt");

        try {
            // A missing uris.txt raises FileNotFoundException, an IOException, so it is only
            // logged by the catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(store)));
            String uri;

            while ((uri = reader.readLine()) != null) {
                if (uri.replaceAll("\\s+", "").length() == 0)
                    continue;
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void handleActivityResult(Activity context, int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri treeUri = result.getData();
            // Only the read and write grant bits are kept from the result's flags, which is what
            // takePersistableUriPermission expects; the persisted grant lasts beyond the current
            // process.
            int takeFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
    }

    public static void addStorageUri(Context context, Uri uri) {
        File store = new File(context.getFilesDir(), "uris.txt");
        FileOutputStream fout;

        try {
            // Opened in append mode, so each call adds one newline-terminated URI after the
            // earlier ones, in the one-per-line format the loader reads.
            fout = new FileOutputStream(store, true);
            fout.write((uri.toString() + "\n").getBytes());
            fout.flush();
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
