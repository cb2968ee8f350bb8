/*
 * Shows and edits the list of phone numbers that are excluded from recording. The list lives in
 * default preferences under "excluded_numbers" as one string in which every number is followed by
 * ';', and is mirrored in an in-memory list that the ContactAdapter displays. onViewCreated must
 * run first, because it builds the toolbar menu, the action button, the list and the adapter that
 * every other method uses. Adding a number validates it, appends it to both the string and the
 * list, and re-sorts. Deleting removes each selected entry from both. The adapter's selection
 * count drives the toolbar title, the selection menu group and the add button.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.model.ContactEntry;
import com.dallavan.callrecorder.view.ToastHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.media.callrecorder.auto.R;

import java.util.ArrayList;
import java.util.Collections;

public class ExcludedNumbersFragment extends BaseCallFragment implements Toolbar.OnMenuItemClickListener {

    private static final int MODE_NONE = 0;
    private static final int MODE_SELECTING = 1;

    private ArrayList<ContactEntry> excludedNumbers;
    private SharedPreferences preferences;
    private FloatingActionButton actionButton;
    private ContactAdapter adapter;
    private Toolbar toolbar;
    private Menu menu;

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    /**
     * Called by the adapter listener whenever the selection changes. With no selection it restores
     * the plain title, shows the add button and hides the delete and select-all group. Otherwise
     * the title becomes the count, for example "3" with three rows selected.
     */
    private void updateTitle() {
        if (adapter.getSelectedCount() == 0) {
            toolbar.setTitle(R.string.setting_excluded_numbers);
            hideSelectionMenu();
        } else if (adapter.getSelectedCount() > 0) {
            toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
            showSelectionMenu();
        }
    }

    private void showAddNumberDialog() {
        // The input is trimmed and checked for emptiness before spaces are removed. For example "
        // " becomes empty and shows the empty-number toast, while "12 34" becomes "1234".
        View view = View.inflate(getContext(), R.layout.dialog_add_number, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_add_new_number)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    String name = editText.getText().toString().trim();

                    if (TextUtils.isEmpty(name)) {
                        ToastHelper.show(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);
                    } else {
                        name = name.replaceAll(" ", "");
                        // Numbers starting with '+' have every '+' stripped only for the digit
                        // check. The version passed on for normalization with the device's dialing
                        // prefix still keeps them.
                        if (name.startsWith("+")) {
                            String number = name.replace("+", "");
                            boolean isDigitsOnly = TextUtils.isDigitsOnly(number);
                            if (!isDigitsOnly) {
                                ToastHelper.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                return;
                            } else {
                                String prefix = AppUtils.getDialingPrefix(getActivity());
                                name = AppUtils.normalizePhoneNumber(name, prefix);
                            }
                        } else {
                            if (!TextUtils.isDigitsOnly(name)) {
                                ToastHelper.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                return;
                            }
                        }
                        // Excluded numbers are stored as one ';'-separated string.
                        String numberList = preferences.getString("excluded_numbers", "");
                        // Duplicates are checked against the in-memory list rather than the stored
                        // string, after normalization, so the same number typed with or without
                        // spaces is caught.
                        for (ContactEntry object : excludedNumbers) {
                            if (object.name.equalsIgnoreCase(name)) {
                                ToastHelper.show(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
                                return;
                            }
                        }
                        numberList += name + ";";
                        preferences.edit().putString("excluded_numbers", numberList).apply();
                        adapter.clearSelection();
                        // The contact preferences map a number to a display name. A number with no
                        // saved contact gets a null name.
                        SharedPreferences prefs = AppUtils.getContactPrefs(getActivity());

                        excludedNumbers.add(new ContactEntry(name, prefs.getString(name, null)));
                        // Re-sorting keeps a newly added number in the same order as numbers
                        // loaded from preferences in onViewCreated.
                        Collections.sort(excludedNumbers);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // The window is configured after create() and before show() so the keyboard opens with the
        // dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Item 0 of the choice list opens the manual entry dialog. Item 1 replaces this screen with
     * the contact picker, and the back stack entry allows returning here.
     */
    private void showAddOptionsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setItems(R.array.list_choose_contact_from, (dialog, which) -> {
            if (which == 0) {
                showAddNumberDialog();
            } else if (which == 1) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.beginTransaction().replace(R.id.main_layout, ContactSelectFragment.newInstance()).addToBackStack(null).commit();
            }
            dialog.dismiss();
        });
        showDialog(dialogBuilder);
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    String current = preferences.getString("excluded_numbers", "");
                    for (ContactEntry entry : adapter.getSelectedContacts()) {
                        // Wrapping the string in a leading ';' lets the first number match the
                        // same ";number;" pattern as the rest. For example, removing "222" from
                        // "111;222;333;" gives ";111;333;" and then "111;333;", and removing "111"
                        // from "111;222;" gives "222;".
                        current = (";" + current).replace(";" + entry.name + ";", ";").substring(1);
                        excludedNumbers.remove(entry);
                    }
                    preferences.edit().putString("excluded_numbers", current).apply();
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                    toolbar.setTitle(R.string.setting_excluded_numbers);
                    hideSelectionMenu();
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    /**
     * Both views must already exist. onViewCreated assigns menu and actionButton before its first
     * call here.
     */
    private void hideSelectionMenu() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        actionButton.show();
    }

    private void showSelectionMenu() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        actionButton.hide();
    }

    @Override
    public void popBackStack() {
        // A back press with rows selected only clears the selection. A second back press then
        // leaves the screen.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.setting_excluded_numbers);
            hideSelectionMenu();
        } else {
            super.popBackStack();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Delete with nothing selected shows a toast instead of an empty confirmation.
                if (adapter.getSelectedCount() > 0) {
                    showDeleteConfirmDialog();
                } else {
                    ToastHelper.show(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
                }
                return true;

            case R.id.action_select_all:
                adapter.selectAll();
                // The title shows the count only when selectAll leaves every list entry selected.
                // Any other result restores the plain title and hides the selection group.
                if (adapter.getSelectedCount() == excludedNumbers.size()) {
                    toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
                } else {
                    toolbar.setTitle(R.string.setting_excluded_numbers);
                    hideSelectionMenu();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_excluded_numbers);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(v -> popBackStack());

        // menu is read before hideSelectionMenu is called, because that method toggles a group on
        // it.
        menu = toolbar.getMenu();
        actionButton = view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(v -> showAddOptionsDialog());
        hideSelectionMenu();

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        excludedNumbers = new ArrayList<>();
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        preferences = AppUtils.getDefaultPrefs(getActivity());
        SharedPreferences prefs = AppUtils.getContactPrefs(getActivity());
        String list = preferences.getString("excluded_numbers", "");
        if (!TextUtils.isEmpty(list)) {
            // String.split drops the trailing empty piece left by the final ';', so "111;222;"
            // yields exactly two numbers.
            String[] parts = list.split(";");
            for (String s : parts) {
                String name = prefs.getString(s, null);
                ContactEntry ce = new ContactEntry(s, name);
                excludedNumbers.add(ce);
            }
            Collections.sort(excludedNumbers);
        }
        // Loading happens synchronously on this thread, so the progress bar is hidden as soon as
        // the list is built.
        progressBar.setVisibility(View.GONE);

        // The adapter shares this list instance, so changing the list and then calling notifyDataSetChanged
        // updates what is shown.
        adapter = new ContactAdapter(getActivity(), excludedNumbers);
        adapter.setListener(position -> updateTitle());
        recyclerView.setAdapter(adapter);
    }
}
