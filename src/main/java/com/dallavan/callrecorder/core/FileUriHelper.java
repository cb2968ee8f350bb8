/*
 * On API 24 and higher returns a content URI through the FileProvider authority, which a provider
 * in the manifest must declare, and a plain file URI below that.
 */
package com.dallavan.callrecorder.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriHelper {
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, "com.media.callrecorder.auto.provider", file);
        }
        return Uri.fromFile(file);
    }
}
