/*
 * Hosts the app's UI. On create it applies the saved language, works out the app-lock state,
 * prepares the ads and checks the runtime permissions. Only once the permissions are granted does
 * it fill main_layout with either a passcode fragment or the splash fragment. The static lockState
 * moves between the four constants across onCreate, setupMainContent, onResume and onStop, so a
 * passcode fragment is pushed again in onResume whenever onStop has set LOCK_REQUIRED. One
 * contextual action mode for multi-select serves MainFragment's current CallsFragment page,
 * CallHistoryFragment and SearchFragment, each found by looking up the fragment in main_layout at
 * the time of the call.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.fragment.BaseCallFragment;
import com.dallavan.callrecorder.fragment.CallHistoryFragment;
import com.dallavan.callrecorder.fragment.CallsFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PassCodeFragment;
import com.dallavan.callrecorder.fragment.SearchFragment;
import com.dallavan.callrecorder.fragment.SplashFragment;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.core.AdHelper;
import com.dallavan.core.BannerAdLoader;
import com.dallavan.core.NativeAdDialog;
import com.dallavan.core.NativeAdHolder;
import com.dallavan.core.PermissionDialog;
import com.dallavan.core.Stats;
import com.dallavan.ringdroid.AudioCutterFragment;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.media.callrecorder.auto.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity{
    /**
     * These are the values of lockState. LOCK_REQUIRED means a passcode fragment must be pushed,
     * PASSWORD_SHOWN means one has been pushed, and UNLOCKED means the lock preference was off at
     * create. INITIAL_STATE is the starting value, is set by onCreate when keepUnlocked holds, and
     * is turned into LOCK_REQUIRED by onStop.
     */
    public final static int LOCK_REQUIRED 	= 16;
    public final static int PASSWORD_SHOWN 	= 17;
    public final static int INITIAL_STATE  	= 18;
    public final static int UNLOCKED		= 19;

    /**
     * This is static, so it is shared by every instance of the activity. onCreate resets it from
     * the "enable_app_lock" preference; a configuration change keeps the unlocked state.
     */
    public static int lockState = INITIAL_STATE;

    /**
     * Page of MainFragment whose CallsFragment the action mode works on; the delete, select-all
     * and cleanup paths all pass it to getCallsFragment.
     */
    private int selectedIndex;

    private SharedPreferences preferences;
    private ActionMode actionMode;
    /**
     * True only when setupMainContent pushed the passcode fragment without putting the splash
     * fragment in, so resetMainFragment must add the splash fragment after popping. onResume sets
     * it false because there the passcode goes over content already in place.
     */
    private boolean passwordPending;
    private ActionModeCallback actionModeCallback;
    /**
     * Last dialog made by presentAlert, kept so onPause and onDestroy can dismiss it.
     */
    private AlertDialog alertDialog;

    private NativeAdDialog nativeAd;

    @Override
    protected void onDestroy() {
        NativeAdHolder.getInstance().destroy();
        Stats.release();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before super.onDestroy.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    protected AdHelper adHelper = null;



    private void loadBannerAd() {
        BannerAdLoader.with(this, (FrameLayout) findViewById(R.id.ad_banner_container))
                .setAdUnitId(getString(R.string.admob_banner_ad_id))
                .load();
    }

    /**
     * Requests all six permissions through Dexter unless every one is already granted, in which
     * case it builds the content at once with justGranted false. Runs from onCreate and again from
     * onActivityResult.
     */
    private void askPermissions() {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        if(arePermissionsGranted(permissions)) {
            setupMainContent(false);
            return;
        }

        Dexter.withActivity(this)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            setupMainContent(true);
                        } else {
                            showPermissionDenied();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // Goes straight on to the system prompt without showing any rationale
                        // first.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }


    private void showPermissionDenied() {
        // The 7 here is the same number onActivityResult tests before calling askPermissions
        // again; the listener given here finishes the activity.
        PermissionDialog.show(this, 7, (dialog, which) ->finish());
    }

    /**
     * Starts the recording service if enabled, makes sure the CallRecorder folder and its .nomedia
     * file exist, loads the banner, then puts either the passcode or the splash fragment into
     * main_layout.
     */
    private void setupMainContent(boolean justGranted) {
        if (preferences.getBoolean("enable_record", false)) {
            startService(new Intent(this, CallRecorderService.class));
        }

        File directory = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        try {
            // A .nomedia file makes the Android media scanner skip this folder; createNewFile just
            // returns false when the file already exists, so repeating this on each start does
            // nothing more.
            final File nomedia = new File(directory, ".nomedia");
            nomedia.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("Exception: " + e.toString());
        }

        loadBannerAd();
        // Has to exist before startSelectionMode runs, since it is handed to
        // startSupportActionMode.
        actionModeCallback = new ActionModeCallback();
        FragmentTransaction f = getSupportFragmentManager().beginTransaction();
        // Example: with the lock on and permissions already granted, onCreate sets LOCK_REQUIRED
        // and calls this directly. The passcode fragment is added and lockState becomes
        // PASSWORD_SHOWN, so the onResume that follows does not add a second one.
        if (lockState == LOCK_REQUIRED) {
            f.add(R.id.main_layout, PassCodeFragment.newInstance(PassCodeFragment.ACTION_ENTER_PASSWORD, null)).addToBackStack(null);
            passwordPending = true;
            lockState = PASSWORD_SHOWN;
        } else {
            f.replace(R.id.main_layout, SplashFragment.newInstance());
        }
        // From Dexter's callback the activity's state may already be saved, and commit() would
        // then throw IllegalStateException; commitAllowingStateLoss does not.
        if(justGranted) {
            f.commitAllowingStateLoss();
        } else {
            f.commit();
        }
    }

    public void startSelectionMode() {
        // Does nothing while a mode is running, so repeated calls don't stack modes; the drawer
        // stays locked closed until onDestroyActionMode unlocks it.
        if ( actionMode == null ) {
            actionMode = startSupportActionMode(actionModeCallback);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    public void finishSelectionMode() {
        if ( actionMode != null ) actionMode.finish();
    }

    /**
     * Pops the top back-stack entry, such as the passcode fragment, and adds the splash fragment
     * when the passcode had been pushed with no splash fragment put in.
     */
    public void resetMainFragment() {
        getSupportFragmentManager().popBackStack();
        if ( passwordPending ) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, SplashFragment.newInstance()).commit();
        }
    }

    public void confirmDelete() {
        presentAlert(new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

            if (fragment instanceof MainFragment) {
                CallsFragment callsFragment = ((MainFragment) fragment).getCallsFragment(selectedIndex);
                if (callsFragment != null) callsFragment.deleteSelected();
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment)fragment).deleteSelected();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).deleteSelected();
            }

            // Ends selection after the delete; onDestroyActionMode then restores normal mode and
            // clears the selection.
            actionMode.finish();
        }).setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    public void setSelectedIndex(int index) {
        // The running mode is finished first, while selectedIndex still names the old page, so
        // onDestroyActionMode cleans up that page and not the new one.
        if ( actionMode != null ) actionMode.finish();
        selectedIndex = index;
    }

    public void updateSelectionCount(int count) {
        if ( actionMode != null ) {
            // A count of 0 ends the mode; otherwise, for example with 3 selected items, the title
            // becomes "3" and the mode is invalidated.
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        }
    }

    /**
     * Callbacks of the selection action mode; each one looks up the fragment now in main_layout
     * and acts on whichever of the list fragments it is.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

            if (fragment instanceof MainFragment) {
                CallsFragment callsFragment = ((MainFragment) fragment).getCallsFragment(selectedIndex);
                if (callsFragment != null) callsFragment.setNormalMode(false);
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setNormalMode(false);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so startSelectionMode can start a new mode later.
            actionMode = null;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment)fragment;
                CallsFragment callsFragment = mainFragment.getCallsFragment(selectedIndex);
                if (callsFragment != null) {
                    callsFragment.setNormalMode(true);
                    callsFragment.clearSelection();
                }
                mainFragment.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else if (fragment instanceof CallHistoryFragment) {
                CallHistoryFragment callHistoryFragment = (CallHistoryFragment) fragment;
                callHistoryFragment.setNormalMode(true);
                callHistoryFragment.clearSelection();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).clearSelection();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework this call did not change the menu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    confirmDelete();
                    return true;

                case R.id.action_select_all:
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

                    if (fragment instanceof MainFragment) {
                        CallsFragment callsFragment = ((MainFragment) fragment).getCallsFragment(selectedIndex);
                        // When selectAll returns false the mode is ended.
                        if (callsFragment != null && !callsFragment.selectAll()) actionMode.finish();
                    } else if (fragment instanceof CallHistoryFragment) {
                        CallHistoryFragment callHistoryFragment = (CallHistoryFragment) fragment;
                        if (!callHistoryFragment.selectAll()) actionMode.finish();
                    } else if (fragment instanceof SearchFragment) {
                        if (!((SearchFragment) fragment).selectAll()) actionMode.finish();
                    }
                    return true;

                default:
                    break;
            }

            return false;
        }
    }

    @Override public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // A BaseCallFragment handles back itself. An AudioCutterFragment pops the back stack, and
        // anything else uses the default behaviour.
        if (fragment instanceof BaseCallFragment) {
            ((BaseCallFragment)fragment).popBackStack();
        } else if (fragment instanceof AudioCutterFragment) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back with request code 7 runs the permission check again; if the permissions are
        // still missing, the denied dialog appears again.
        if ( requestCode == 7 ) askPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        nativeAd = new NativeAdDialog.Builder(this, getString(R.string.admob_native_id), this::finish)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .build();

        preferences = AppUtils.getDefaultPrefs(this);

        // The language chosen in the settings takes effect here, at start.
        String language = preferences.getString("language", null);
        if (language != null) {
            Locale.setDefault(new Locale(language));
            Configuration config = getResources().getConfiguration();
            config.setLocale(Locale.getDefault());
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // keepUnlocked is computed before lockState is overwritten below, because it depends on
        // the value left by a previous instance.
        boolean lockEnabled = preferences.getBoolean("enable_app_lock", false);
        // Recreated for a configuration change (e.g. rotation) after the unlock: it stays unlocked.
        boolean keepUnlocked = lockState == INITIAL_STATE && getLastNonConfigurationInstance() != null;

        if(lockEnabled) {
            lockState = LOCK_REQUIRED;
        } else {
            lockState = UNLOCKED;
        }
        // Example: the lock is enabled, lockState is still INITIAL_STATE and a non-configuration
        // instance was retained. lockState is first set to LOCK_REQUIRED, then back to
        // INITIAL_STATE, so no passcode fragment is pushed.
        if (keepUnlocked) lockState = INITIAL_STATE;

        Stats.init(this,getString(R.string.admob_full_ad_id));

        // All content setup waits for this call to reach setupMainContent.
        askPermissions();
    }

    @Override
    protected void onPause() {
        // The action mode and any open dialog are closed on pause only when the app lock
        // preference is on.
        if (AppUtils.getDefaultPrefs(this).getBoolean("enable_app_lock", false) && actionMode != null ) {
            actionMode.finish();
        }

        if (AppUtils.getDefaultPrefs(this).getBoolean("enable_app_lock", false) && alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        // Example: after onStop turned INITIAL_STATE into LOCK_REQUIRED, coming back adds the
        // passcode over the current content and records PASSWORD_SHOWN, so a later resume does not
        // add another.
        if ( lockState == LOCK_REQUIRED ) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, PassCodeFragment.newInstance(PassCodeFragment.ACTION_ENTER_PASSWORD, null)).addToBackStack(null).commit();
            passwordPending = false;
            lockState = PASSWORD_SHOWN;
        }
    }

    @Override protected void onStop() {
        super.onStop();

        // PASSWORD_SHOWN and UNLOCKED are left as they are, and so is any state on a stop for a
        // configuration change. Only INITIAL_STATE and LOCK_REQUIRED end up as LOCK_REQUIRED.
        if ( lockState != UNLOCKED && lockState != PASSWORD_SHOWN && !isChangingConfigurations()) {
            lockState = LOCK_REQUIRED;
        }
    }

    public void showFullAd() {
        // Stats.show runs only when the native ad dialog reports that it was shown.
        if(nativeAd.show()){
            Stats.show();
        }
    }

    private boolean arePermissionsGranted(String... permissions) {
        // Below Android 6.0 permissions are granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            // Each permission counts as granted only when the check returns PERMISSION_GRANTED.
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) return false;
        }

        return true;
    }

    private void presentAlert(AlertDialog.Builder builder) {
        // Stored in alertDialog so it can be dismissed later; the window animation is set only
        // when a window exists.
        alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }
}
