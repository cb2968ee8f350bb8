/*
 * Settings screen that shows the options stored in the default SharedPreferences and writes back
 * whatever the user picks. onViewCreated loads the preferences, binds the rows, then runs the
 * update methods, which read those preferences and fill the summaries and switches. Every row
 * click goes through onClick, which either opens a single-choice dialog or pushes a sub-screen
 * above this one. The passcode screen reports its result through onPasswordSet or
 * onPasswordDisabled, which repaint the lock switch and the change-password row. "record_from" and
 * "auto_delete_record" are stored as indexes into string-array resources, and the same index
 * selects the summary text.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.core.DialogHelper;
import com.dallavan.callrecorder.view.ToastHelper;
import com.media.callrecorder.auto.R;

import java.util.Locale;

/**
 * Acts as the click listener for every settings row and as the PassCodeListener that
 * PassCodeFragment is given when it is pushed.
 */
public class SettingFragment extends BaseCallFragment implements View.OnClickListener, PassCodeFragment.PassCodeListener {


    private SharedPreferences preferences;
    private TextView recordFromSummary;
    private TextView languageSummary;
    private TextView autoDeleteSummary;
    private TextView titleChangePassword;
    private SwitchCompat appLockSwitch;
    private SwitchCompat showNotificationSwitch;
    private View changePasswordView;

    /**
     * Filled by updateRecordFromSummary during onViewCreated. The record-from dialog callback
     * indexes it without reloading it.
     */
    private String[] recordFromOptions;
    /**
     * Filled by updateAutoDeleteSummary. showAutoDeleteDialog indexes it with the chosen position,
     * which works because the dialog lists the same list_auto_delete array.
     */
    private String[] autoDeleteOptions;

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before the update calls below, because all of them read from it.
        preferences = AppUtils.getDefaultPrefs(getActivity());

        setupToolbar(view);
        bindViews(view);

        updateRecordFromSummary();
        updateAppLockState();
        updateNotificationState();
        updateLanguageSummary();
        updateAutoDeleteSummary();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_setting);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(v -> popBackStack());
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View view) {
        recordFromSummary = view.findViewById(R.id.record_from_summary);
        languageSummary = view.findViewById(R.id.language_summary);
        titleChangePassword = view.findViewById(R.id.title_change_pass);
        appLockSwitch = view.findViewById(R.id.switch_app_lock);
        showNotificationSwitch = view.findViewById(R.id.switch_show_notification);
        changePasswordView = view.findViewById(R.id.change_password);
        autoDeleteSummary = view.findViewById(R.id.summary_auto_delete);

        view.findViewById(R.id.record_from).setOnClickListener(this);
        view.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        view.findViewById(R.id.app_lock).setOnClickListener(this);
        changePasswordView.setOnClickListener(this);
        view.findViewById(R.id.show_notification).setOnClickListener(this);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.auto_delete_record).setOnClickListener(this);

        // Above API 27 the filters block is hidden. Below API 23 the excluded-numbers summary gets
        // the incoming-call note appended. APIs 23 to 27 keep the layout unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            view.findViewById(R.id.ll_filters).setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView) view.findViewById(R.id.text_summary_excluded_number)).setText(getString(R.string.setting_summary_excluded_numbers) + " (" + getString(R.string.only_work_incoming_call) + ")");
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateRecordFromSummary() {
        // Defaults to 0 and is used directly as an array index, so a stored value outside
        // list_record_from would throw.
        int position = preferences.getInt("record_from", 0);
        recordFromOptions = getResources().getStringArray(R.array.list_record_from);
        // Below API 23, positions 1 and 2 get a note. Position 1 gives "<summary> <option 1>
        // (<only_work_incoming_call>)", position 2 uses not_work_outgoing_call, and 0 has no note.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String summary = getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[position];
            if (position == 1) {
                summary = getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[position] + " (" + getString(R.string.only_work_incoming_call) + ")";
            } else if (position == 2) {
                summary = getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[position] + " (" + getString(R.string.not_work_outgoing_call) + ")";
            }
            recordFromSummary.setText(summary);
        } else {
            recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[position]);
        }
    }

    private void updateAppLockState() {
        // App lock defaults to off. The change-password row is enabled and given the title colour
        // only while the lock is on. onPasswordSet and onPasswordDisabled apply the same two
        // states.
        boolean enabled = preferences.getBoolean("enable_app_lock", false);
        appLockSwitch.setChecked(enabled);
        changePasswordView.setEnabled(enabled);
        
        if (enabled) {
            titleChangePassword.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else {
            titleChangePassword.setTextColor(getResources().getColor(R.color.colorSettingDisable));
        }
    }

    private void updateNotificationState() {
        // Defaults to off when the key has never been written.
        boolean enabled = preferences.getBoolean("show_notification", false);
        showNotificationSwitch.setChecked(enabled);
    }

    private void updateLanguageSummary() {
        try {
            // With no saved code, the device language code is used. new
            // Locale(code).getDisplayLanguage() names that language in the current default locale.
            // Any exception is printed and leaves the summary as laid out.
            String language = preferences.getString("language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(language);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAutoDeleteSummary() {
        // Same index rule as record_from: it defaults to 0, and the stored value must lie within
        // list_auto_delete.
        int position = preferences.getInt("auto_delete_record", 0);
        autoDeleteOptions = getResources().getStringArray(R.array.list_auto_delete);

        autoDeleteSummary.setText(autoDeleteOptions[position]);
    }

    @Override
    public void onClick(View v) {
        // Branches on the clicked view's id. An id without a case does nothing.
        switch (v.getId()) {
            case R.id.record_from:
                showRecordFromDialog();
                break;
            case R.id.excluded_numbers:
                pushFragment(ExcludedNumbersFragment.newInstance(), true);
                break;
            case R.id.app_lock:
                // The passcode screen's mode comes from the stored preference, not the switch.
                // Lock on opens it in disable mode, lock off opens it in set mode.
                boolean isEnabled = preferences.getBoolean("enable_app_lock", false);
                if (isEnabled) {
                    pushFragment(PassCodeFragment.newInstance("action_disable_pass", this), true);
                } else {
                    pushFragment(PassCodeFragment.newInstance("action_set_password", this), true);
                }
                break;
            case R.id.change_password:
                // Always opens the passcode screen in set-password mode, whether or not a password
                // already exists.
                pushFragment(PassCodeFragment.newInstance("action_set_password", this), true);
                break;
            case R.id.show_notification:
                // The whole row toggles the switch. The new state is the opposite of the current
                // checked state, and it is saved straight away with apply, which writes
                // asynchronously.
                boolean enabled = !showNotificationSwitch.isChecked();
                showNotificationSwitch.setChecked(enabled);
                preferences.edit().putBoolean("show_notification", enabled).apply();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
            case R.id.about:
                showAboutDialog();
                break;
        }
    }


    private void showAutoDeleteDialog() {

        // Preselects the saved index so the dialog opens on the current choice.
        int currentSelect = preferences.getInt("auto_delete_record", 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, currentSelect, (dialog, which) -> {

            autoDeleteSummary.setText(autoDeleteOptions[which]);
            preferences.edit().putInt("auto_delete_record", which).apply();
            // Index 0 shows the cancel message. Any other index names the chosen period and adds
            // the except_fav_file note.
            if (which == 0) {
                ToastHelper.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
            } else {
                ToastHelper.show(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteOptions[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_SHORT);
            }
            dialog.dismiss();
        });
        // Cancel only closes the dialog, and no preference is written.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);


    }

    /**
     * Builds the same summary text as updateRecordFromSummary for the picked index, then saves
     * that index. Unlike the other two dialogs, it has no Cancel button.
     */
    private void showRecordFromDialog() {
        int currentSelect = preferences.getInt("record_from", 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_record_from, currentSelect, (dialog, which) -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String summary = getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[which];
                if (which == 1) {
                    summary = getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[which] + " (" + getString(R.string.only_work_incoming_call) + ")";
                } else if (which == 2) {
                    summary = getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[which] + " (" + getString(R.string.not_work_outgoing_call) + ")";
                }

                recordFromSummary.setText(summary);
            } else {
                recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromOptions[which]);
            }
            preferences.edit().putInt("record_from", which).apply();
            dialog.dismiss();
        });
        showDialog(builder);
    }

    private void showLanguageDialog() {
        try {
            String currentLangCode = preferences.getString("language", null);
            if (currentLangCode == null) {
                currentLangCode = Locale.getDefault().getLanguage();
            }
            // The array holds language codes. Display names are built from them, so langName and
            // langCodes share indexes.
            String[] langCodes = getResources().getStringArray(R.array.entries_list_language);
            String[] langName = new String[langCodes.length];

            // If the current code matches no entry (compared ignoring case), entry 0 is
            // preselected.
            int currentIndex = 0;
            for (int i = 0; i < langCodes.length; i++) {
                Locale locale = new Locale(langCodes[i]);
                langName[i] = locale.getDisplayLanguage();
                if (currentLangCode.equalsIgnoreCase(langCodes[i])) {
                    currentIndex = i;
                }
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setSingleChoiceItems(langName, currentIndex, (dialog, which) -> {
                // Only the code is saved. The language summary is not refreshed here, and the
                // toast asks for a restart.
                preferences.edit().putString("language", langCodes[which]).apply();
                ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                dialog.dismiss();
            }).setNegativeButton(R.string.dialog_btn_cancel, null);
            showDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAboutDialog() {
        try {
            // Reads versionName from this app's package info. A NameNotFoundException falls
            // through to the error toast instead.
            String info = getString(R.string.msg_about) + ": " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            // dialog is a field inherited from BaseCallFragment, not declared in this class.
            dialog = DialogHelper.createAlertDialog(getActivity(), getString(R.string.nav_info), info);
            dialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DebugLog.logErrorWithTag("NameNotFoundException", e.toString());
            ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPasswordSet() {
        // Repaints the same enabled state as updateAppLockState without reading preferences.
        appLockSwitch.setChecked(true);
        changePasswordView.setEnabled(true);
        titleChangePassword.setTextColor(getResources().getColor(R.color.colorSettingTitle));
    }

    @Override
    public void onPasswordDisabled() {
        // Repaints the disabled state of updateAppLockState without reading preferences.
        appLockSwitch.setChecked(false);
        changePasswordView.setEnabled(false);
        titleChangePassword.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }

    private void pushFragment(@NonNull BaseCallFragment fragment, boolean withAnimation) {
        // add keeps this fragment underneath, and addToBackStack(null) lets Back pop the new one.
        // The same slide animations are used for both entering and popping.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit);
        }
        fragmentTransaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }
}
