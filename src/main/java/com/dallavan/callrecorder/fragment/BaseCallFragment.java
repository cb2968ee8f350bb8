package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallavan.callrecorder.core.AppUtils;
import com.media.callrecorder.auto.R;

/**
 * Base for call screens that tracks the last dialog opened through showDialog.
 */
public abstract class BaseCallFragment extends Fragment {
  protected AlertDialog dialog = null;
  protected Context context = null;

  @Override
  public void B0() {
    SharedPreferences preferences = AppUtils.getPreferences(z());
    // With the app lock on, a showing dialog is dismissed before super.B0(). With the lock off, or
    // no dialog, nothing extra happens.
    if (preferences.getBoolean("enable_app_lock", false)) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    }
    super.B0();
  }

  @Override
  public Context G() {
    // Prefers the context stored by a(Context), falling back to super.G() until that has run.
    return context != null ? context : super.G();
  }

  public void popBackStack() {
    z().h().j();
  }

  @Override
  public void a(Context context) {
    super.a(context);
    this.context = context;
  }

  public void showDialog(AlertDialog.Builder builder) {
    // Only the latest dialog is kept, so one built earlier is no longer reached by B0().
    dialog = builder.a();
    if (dialog.getWindow() != null) {
      // Set before show() so the animation applies to this showing.
      dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
    dialog.show();
  }
}
