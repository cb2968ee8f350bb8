// Stand-in for the maker's helper library com.dallavan.core (not to be had here): the exit dialog, with no ad in it.
package com.dallavan.core;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class NativeAdDialog {
    private final AlertDialog dialog;

    private NativeAdDialog(Builder builder) {
        dialog = new AlertDialog.Builder(builder.activity)
                .setMessage("Do you want to leave the app?")
                .setPositiveButton("Exit", (d, which) -> builder.onExit.run())
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(builder.cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
    }

    /**
     * Returns true once the dialog is showing.
     */
    public boolean show() {
        dialog.show();
        return dialog.isShowing();
    }

    public static class Builder {
        private final Activity activity;
        private final Runnable onExit;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder(Activity activity, String adUnitId, Runnable onExit) {
            this.activity = activity;
            this.onExit = onExit;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public NativeAdDialog build() {
            return new NativeAdDialog(this);
        }
    }
}
