/*
 * Checks and requests external-storage read and write permissions at runtime on Lollipop and
 * later; below that checks report granted and requests do nothing. The first time the system says
 * a rationale should be shown, a dialog explains the need, and its Ok button calls
 * requestStoragePermissions again, which now issues the real request because the static
 * shownRationale flag is set. The answer reaches the activity's onRequestPermissionsResult under
 * PERMHANDLE_STORAGE.
 */
package xyz.melrezo.fshred;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

@SuppressLint("InlinedApi")
public class PermissionHandler {
    /**
     * Request code that MainActivity.onRequestPermissionsResult matches.
     */
    public static final int PERMHANDLE_STORAGE = 2911;

    /**
     * Static, so the rationale dialog shows at most once per process, and the Ok button's second
     * call goes straight to the request instead of looping.
     */
    private static boolean shownRationale = false;

    public static boolean hasStoragePermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int permissionRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions must be granted; if either is missing the result is false.
            return permissionRead == PackageManager.PERMISSION_GRANTED && permissionWrite == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    public static void requestStoragePermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!shownRationale && ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                shownRationale = true;
                showRationale(context);
            } else {
                // Read and write are asked for together, in the order the activity checks the two
                // results.
                ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMHANDLE_STORAGE);
            }
        }
    }

    public static void showRationale(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermissions(context);
            }
        };

        // The dialog has only a positive button; dismissing it any other way makes no request.
        builder.setTitle("Storage Permissions")
                .setMessage("For this app to function correctly, you must allow it access to the device's external storage. Please do this by granting the permissions in the following dialog.")
                .setPositiveButton("Ok", dialogClickListener)
                .show();
    }
}
