/*
 * Builds an AppCompat alert dialog with a title, a message and an OK button that only dismisses
 * it, styled and animated from app resources. A null context gives null, and the dialog is
 * returned unshown, so the caller must show it.
 */
package com.dallavan.callrecorder.core;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.media.callrecorder.auto.R;

public class DialogHelper {
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        if (context == null) return null;
        final AlertDialog alertDialog;
        alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return alertDialog;
    }

}
