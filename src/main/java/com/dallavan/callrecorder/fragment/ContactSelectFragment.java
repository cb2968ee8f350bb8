/*
 * Lets the user pick contacts from the device list and saves them as excluded numbers.
 * onViewCreated builds the toolbar, hides the select action and starts LoadContactsTask, which
 * reads and sorts contacts in the background and fills the contacts list on the main thread. Each
 * selection change reported by the adapter calls updateTitle, which shows the count and reveals
 * the select action. That action writes every chosen contact to three preference stores and leaves
 * the screen. Back first clears a selection, and only leaves when nothing is selected.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.model.ContactEntry;
import com.dallavan.callrecorder.view.ToastHelper;
import com.media.callrecorder.auto.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactSelectFragment extends BaseCallFragment implements Toolbar.OnMenuItemClickListener {

    private MenuItem selectItem;
    private ProgressBar progressBar;
    private ContactAdapter adapter;
    /**
     * Starts empty in onViewCreated and is filled once, by LoadContactsTask; the adapter's
     * selected positions index into it.
     */
    private List<ContactEntry> contacts;
    private Toolbar toolbar;

    public static ContactSelectFragment newInstance() {
        return new ContactSelectFragment();
    }

    /**
     * The title and select action follow the count: zero shows the plain title and hides the
     * action, while three selected shows "3" with the action visible.
     */
    private void updateTitle(){
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            toolbar.setTitle(R.string.title_select_contact);
            selectItem.setVisible(false);
        } else if (selectedCount > 0){
            toolbar.setTitle(String.valueOf(selectedCount));
            selectItem.setVisible(true);
        }
    }

    @Override
    public void popBackStack() {
        if (adapter.getSelectedCount() > 0){
            adapter.clearSelection();
            toolbar.setTitle(R.string.title_select_contact);
            selectItem.setVisible(false);
        } else {
            super.popBackStack();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_select){
            // With nothing selected, a toast is shown and the screen stays.
            if (adapter.getSelectedCount() > 0){

                SharedPreferences preferences = AppUtils.getDefaultPrefs(getActivity());
                SharedPreferences.Editor contactPrefs =
                        AppUtils.getContactPrefs(getActivity()).edit();
                SharedPreferences.Editor photoPrefs =
                        AppUtils.getContactPhotoPrefs(getActivity()).edit();
                // The excluded list is one string of numbers, each followed by a semicolon, and
                // new picks are appended to what is stored. For example, "111;" plus a picked
                // contact whose name field holds 222 becomes "111;222;".
                String excludedNumbers = preferences.getString("excluded_numbers", "");
                for (Integer i: adapter.getSelectedPositions()) {
                    ContactEntry contact = contacts.get(i);
                    // Both per-contact stores are keyed by the contact's name field, the same
                    // value that is appended to the excluded list.
                    contactPrefs.putString(contact.name, contact.displayName);
                    photoPrefs.putString(contact.name, contact.photoUri);
                    excludedNumbers += contacts.get(i).name + ";";
                }
                // All three editors are applied before the pop, so the screen the user returns to
                // sees the new entries in memory.
                contactPrefs.apply();
                photoPrefs.apply();
                preferences.edit().putString("excluded_numbers", excludedNumbers).apply();
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                ToastHelper.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
            }
        }
        return false;
    }

    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        private List<ContactEntry> contactEntries;

        @Override
        protected Void doInBackground(Void... voids) {
            // The list is read and sorted by ContactEntry's natural order off the main thread. The
            // adapter's list is filled, and the adapter told, only in onPostExecute.
            contactEntries =
                    AppUtils.getContacts(getContext());
            Collections.sort(contactEntries);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, so the list the adapter reads is changed only here,
            // followed by hiding the spinner and calling notifyDataSetChanged.
            contacts.addAll(contactEntries);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_select_contact);
        toolbar.inflateMenu(R.menu.menu_select_contact);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(v -> popBackStack());

        selectItem = toolbar.getMenu().findItem(R.id.action_select);
        selectItem.setVisible(false);

        progressBar = view.findViewById(R.id.progress_bar);
        // Tints the loading spinner with the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        // This screen has no use for the layout's action button.
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list, adapter and progress bar must all exist before the task starts, since
        // onPostExecute uses all three.
        contacts = new ArrayList<>();
        adapter = new ContactAdapter(getActivity(), contacts);
        // Fires on each selection change; the position argument is ignored and only the count
        // matters.
        adapter.setListener(p -> {
            updateTitle();
        });
        recyclerView.setAdapter(adapter);
        new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
