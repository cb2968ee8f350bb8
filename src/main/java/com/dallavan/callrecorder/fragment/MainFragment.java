/*
 * Builds the app's main screen: a toolbar, a navigation drawer and a four-tab pager of
 * CallsFragment lists for all, incoming, outgoing and favorite calls. Default preferences hold the
 * recording format ("format_type", 2 when unset), the bitrate index and value, and the
 * "enable_record" flag. The toolbar menu and dialogs write these, and the drawer switch starts or
 * stops CallRecorderService to match. onCreate loads preferences and titles and registers a
 * receiver for ACTION_FINISH_RECORD that reloads the visible tab, and onDestroy unregisters it.
 * onViewCreated then builds toolbar, drawer and pager in that order, because the drawer toggle
 * needs the toolbar.
 */
package com.dallavan.callrecorder.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.DialogHelper;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.view.ToastHelper;
import com.dallavan.core.MoreAppsHelper;
import com.dallavan.core.Stats;
import com.google.android.material.tabs.TabLayout;
import com.media.callrecorder.auto.R;

public class MainFragment extends BaseCallFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    static final int TAB_ALL = 0;
    static final int TAB_INCOMING = 1;
    static final int TAB_OUTGOING = 2;
    static final int TAB_FAVORITE = 3;
    private static final int TAB_COUNT = 4;
    private String[] titles;
    public static final String ACTION_FINISH_RECORD = "com.dallavan.callrecord.FINISH_RECORD";

    private Toolbar toolbar;
    private MenuItem formatMenuItem;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private SharedPreferences preferences;
    private SwitchCompat recordSwitch;
    private FinishRecordReceiver finishReceiver;

    private int[] tabIcons = {
            R.drawable.ic_home_black_24dp,
            R.drawable.ic_incoming_calls,
            R.drawable.ic_outgoing_calls,
            R.drawable.ic_favorites
    };

    /**
     * Maps the stored format index to its bitrate list: 0 gives 3gpp, 1 gives m4a and 3 gives wav.
     * The unset default 2, and any other value, falls through to mp3.
     */
    private int getBitrateArrayRes() {
        int fileType = preferences.getInt("format_type", 2);
        switch (fileType) {
            case 0:
                return R.array.list_bitrate_3gpp;
            case 1:
                return R.array.list_bitrate_m4a;
            case 3:
                return R.array.list_bitrate_wav;
            default:
                return R.array.list_bitrate_mp3;
        }
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    private void showFormatDialog() {
        final String[] fileTypes = getResources().getStringArray(R.array.list_file_type);
        int selectedIndex = preferences.getInt("format_type", 2);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_format);
        // Picking a format resets the bitrate index and value to 0. The bitrate list depends on
        // the format, so an index saved for the old list may not fit the new one.
        builder.setSingleChoiceItems(R.array.list_file_type, selectedIndex, (dialog, which) -> {
            updateFormatIcon(which);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("format_type", which);
            editor.putInt("bitrate", 0);
            editor.putInt("bitrate_value", 0).apply();
            ToastHelper.show(getActivity(), getString(R.string.msg_set_file_type_success) + " " + fileTypes[which], Toast.LENGTH_SHORT);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    private void initDrawer(View view) {
        drawerLayout = view.findViewById(R.id.drawer_layout);
        // The toggle binds the toolbar's navigation button to the drawer. syncState draws its icon
        // to match the drawer's current state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        drawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
        drawerLayout.closeDrawers();

        recordSwitch = view.findViewById(R.id.btn_enable_record);
        recordSwitch.setChecked(preferences.getBoolean("enable_record", false));
        // Turning the switch on starts the service and saves the flag at once. Turning it off only
        // asks for confirmation, and the flag changes only if the user confirms.
        recordSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                showRecordConfirmDialog(false);
            } else {
                Intent intent = new Intent(getActivity(), CallRecorderService.class);
                intent.setAction("action_start_foreground");
                requireContext().startService(intent);
                preferences.edit().putBoolean("enable_record", true).apply();
            }
        });

        view.findViewById(R.id.nav_setting).setOnClickListener(this);
        view.findViewById(R.id.nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.nav_info).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
    }

    private void initViewPager(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);

        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Icons are set after setupWithViewPager because that call creates the tabs. The loop
        // assumes tabIcons has at least TAB_COUNT entries.
        for (int i = TAB_ALL; i < TAB_COUNT; i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // titles comes from R.array.titles, loaded in onCreate, and is indexed by page
                // position. It needs one entry per tab.
                toolbar.setTitle(titles[position]);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSelectedIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
        // formatMenuItem must be set before updateFormatIcon runs, since that method writes its
        // icon.
        formatMenuItem = toolbar.getMenu().findItem(R.id.action_format);

        updateFormatIcon(preferences.getInt("format_type", 2));
    }

    private void showBitrateDialog(int arrayRes) {
        // This local array shadows the titles field that holds the page titles.
        final String[] titles = getResources().getStringArray(arrayRes);
        int selectedIndex = preferences.getInt("bitrate", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_bitrate);
        builder.setSingleChoiceItems(arrayRes, selectedIndex, (dialog, which) -> {
            // Entries start with the bitrate in kbps, followed by a space.
            String value = titles[which];
            value = value.split(" ")[0];
            int bitrate = Integer.parseInt(value);
            preferences.edit().putInt("bitrate", which).apply();
            preferences.edit().putInt("bitrate_value", bitrate).apply();

            ToastHelper.show(getActivity(), getString(R.string.msg_set_bitrate_success) + " " + bitrate + " kbps", Toast.LENGTH_SHORT);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    private void updateFormatIcon(int position) {
        // Positions outside 0 to 3 leave the current icon unchanged.
        switch (position) {
            case 0:
                formatMenuItem.setIcon(R.drawable.ic_format_3gpp);
                break;

            case 1:
                formatMenuItem.setIcon(R.drawable.ic_format_m4a);
                break;

            case 2:
                formatMenuItem.setIcon(R.drawable.ic_format_mp3);
                break;

            case 3:
                formatMenuItem.setIcon(R.drawable.ic_format_wav);
                break;
        }
    }

    /**
     * The dialog cannot be dismissed without a button, so the switch is always set back in line
     * with the choice. Calling setChecked when it changes the switch state fires the switch
     * listener. Cancelling a disable sets the switch on again and so runs its start branch, and
     * confirming an enable while the switch is off also starts the service from that listener.
     */
    private void showRecordConfirmDialog(final boolean enable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    preferences.edit().putBoolean("enable_record", enable).apply();
                    Intent intent = new Intent(getActivity(), CallRecorderService.class);
                    if (enable) {
                        intent.setAction("action_start_foreground");
                        recordSwitch.setChecked(true);
                        requireActivity().startService(intent);
                    } else {
                        requireActivity().stopService(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, (dialog, which) -> recordSwitch.setChecked(!enable))
                .setCancelable(false);

        if (enable) {
            builder.setMessage(R.string.msg_enable_call_recorder);
        } else {
            builder.setMessage(R.string.msg_disable_call_recorder);
        }

        showDialog(builder);
    }

    @Override
    public void popBackStack() {
        // Back first closes an open drawer. Otherwise it asks MainActivity to show its full-screen
        // ad and never calls super.popBackStack.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showFullAd();
            }
        }
    }

    /**
     * Returns null when the page at that position has not been created yet or is not a
     * CallsFragment.
     */
    public CallsFragment getCallsFragment(int position) {
        // Pages are found by the tag the pager adapter gives them.
        Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        if (f instanceof CallsFragment) {
            return (CallsFragment) f;
        }
        return null;
    }

    /**
     * Requires the view to exist, since drawerLayout is assigned in initDrawer.
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_feedback:
                String title = getString(R.string.app_name);
                AppUtils.sendFeedbackEmail(requireActivity(), title, "feedback@mail.example");
                break;

            case R.id.nav_info:
                try {
                    // Any failure while reading the package version, or while building and showing
                    // the dialog, ends in the error toast.
                    String version = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    String message = getString(R.string.msg_about) + ": " + version;
                    dialog = DialogHelper.createAlertDialog(getActivity(), getString(R.string.nav_info), message);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
                }
                break;

            case R.id.nav_setting:
                // Settings is added on top of this fragment rather than replacing it, so this
                // screen stays underneath and is shown again on back.
                showFragment(SettingFragment.newInstance(), true);
                Stats.trackSettingsOpened();
                break;

            case R.id.nav_more_app:
                MoreAppsHelper.openMoreApps(getActivity().getSupportFragmentManager());
                break;
        }
        // Every drawer item, including an unrecognized id, closes the drawer after handling.
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bitrate:
                showBitrateDialog(getBitrateArrayRes());
                return true;

            case R.id.action_format:
                showFormatDialog();
                return true;

            case R.id.action_search:
                // Search replaces the main layout's content and adds a back stack entry so back
                // returns to this screen.
                FragmentManager manager = requireActivity().getSupportFragmentManager();
                manager.beginTransaction().replace(R.id.main_layout, SearchFragment.newInstance()).addToBackStack(null).commit();
                return true;
        }
        return false;
    }

    /**
     * Unregisters the receiver registered in onCreate. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and titles are loaded here because onViewCreated and the pager listener read
        // them.
        preferences = AppUtils.getDefaultPrefs(getActivity());
        titles = getResources().getStringArray(R.array.titles);

        IntentFilter filter = new IntentFilter(ACTION_FINISH_RECORD);
        finishReceiver = new FinishRecordReceiver();
        requireActivity().registerReceiver(finishReceiver, filter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initDrawer(view);
        initViewPager(view);

        // When recording is off, every time the view is created the user is asked to turn it on.
        // The switch is unchecked at this point, so cancelling causes no switch change.
        if (!preferences.getBoolean("enable_record", false)) {
            showRecordConfirmDialog(true);
        }
    }

    private void showFragment(BaseCallFragment fragment, boolean withAnimation) {
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (withAnimation) {
            // The same slide pair serves for entering, exiting and their back stack reversals.
            transaction.setCustomAnimations(
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Uses the child fragment manager passed from initViewPager, so the pages are nested in
         * this fragment.
         */
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each tab creates a CallsFragment with its filter key. TAB_ALL and any position not
            // listed get "filter_all_calls".
            switch (position) {
                case TAB_INCOMING:
                    return CallsFragment.newInstance("filter_incoming_call");

                case TAB_OUTGOING:
                    return CallsFragment.newInstance("filter_outgoing_call");

                case TAB_FAVORITE:
                    return CallsFragment.newInstance("filter_favorite_call");

            }
            return CallsFragment.newInstance("filter_all_calls");
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returning null leaves tab text empty, so tabs show only their icons and the toolbar
            // carries the page title.
            return null;
        }
    }

    /**
     * Inner class so it can reach getCallsFragment and viewPager. It reloads only the page
     * currently shown, and does nothing if that page is not found.
     */
    class FinishRecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallsFragment fragment = getCallsFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.reload();
            }
        }
    }
}
