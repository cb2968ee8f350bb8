// Stand-in for the maker's helper library com.dallavan.core (not to be had here): tells that the app can't record
// without its permissions and offers this app's page in the system settings.
package com.dallavan.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class PermissionDialog {

    /**
     * The settings button starts the app's settings page for requestCode; the other button hands
     * its click to listener.
     */
    public static void show(Activity activity, int requestCode, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Permissions needed")
                .setMessage("The app can't record calls without its permissions. Grant them in Settings.")
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, listener)
                .setCancelable(false)
                .show();
    }
}
