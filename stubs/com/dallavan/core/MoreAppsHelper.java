// Stand-in for the maker's helper library com.dallavan.core (not to be had here): the cross-promotion page; a plain
// dialog that offers to open the store's list of the developer's apps.
package com.dallavan.core;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class MoreAppsHelper {
    private static final String DEVELOPER = "App Developer";

    public static void openMoreApps(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, "more_apps");
    }

    public static class MoreAppsDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle("More apps")
                    .setMessage("See more apps by this developer in the store?")
                    .setPositiveButton("Open store", (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:" + Uri.encode(DEVELOPER)))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
