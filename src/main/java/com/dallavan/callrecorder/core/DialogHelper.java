package com.dallavan.callrecorder.core;

import android.content.Context;

import androidx.appcompat.app.c;

import com.media.callrecorder.auto.R;

public class DialogHelper {
    public static c createAlertDialog(Context context, String title, String message) {
        if (context == null) return null;
        final c alertDialog;
        alertDialog = new androidx.appcompat.app.c.a(context, R.style.AppCompatAlertDialogStyle)
                .b(title)
                .a(message)
                .d(R.string.dialog_btn_ok, null)
                .a();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        return alertDialog;
    }

}
