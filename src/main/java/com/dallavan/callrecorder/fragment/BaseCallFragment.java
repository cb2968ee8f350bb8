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
  public void onPause() {
    SharedPreferences preferences = AppUtils.getDefaultPrefs(getActivity());
    // With the app lock on, a showing dialog is dismissed before super.onPause(). With the lock
    // off, or no dialog, nothing extra happens.
    if (preferences.getBoolean("enable_app_lock", false)) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    }
    super.onPause();
  }

  @Override
  public Context getContext() {
    // Prefers the context stored by onAttach, falling back to super.getContext() until then.
    return context != null ? context : super.getContext();
  }

  public void popBackStack() {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  public void showDialog(AlertDialog.Builder builder) {
    // Only the latest dialog is kept, so one built earlier is no longer reached by onPause().
    dialog = builder.create();
    if (dialog.getWindow() != null) {
      // Set before show() so the animation applies to this showing.
      dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
    dialog.show();
  }
}
