/*
 * Shows a list of recorded calls, grouped under date headers, for one filter string chosen when
 * the fragment is created. reload() cancels a running load, empties the list and starts a
 * LoadRecordsTask. Its background step queries CallDatabase through fillRecords and builds the
 * headers, and onPostExecute copies the rows into records and calls updateList. Note edits,
 * renames, deletes and audio cuts arrive through the action sheet, adapter and cutter callbacks.
 * They write to the database, patch records in place, and ask sibling tabs of MainFragment to
 * reload. The views and adapters are only set in onViewCreated, so reload() and the callbacks need
 * the view to exist. selectedIndex, set by onMoreClick, tells the rename, note and single-delete
 * paths which row they act on.
 */
package com.dallavan.callrecorder.fragment;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.adapter.CallLogAdapter;
import com.dallavan.callrecorder.adapter.SectionedAdapter;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.model.Tag;
import com.dallavan.callrecorder.view.ToastHelper;
import com.dallavan.ringdroid.AudioCutterFragment;
import com.media.callrecorder.auto.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the listener for the action sheet, the list adapter and the audio cutter, so
 * every user action on a row comes back into this class.
 */
public class CallsFragment extends BaseCallFragment
        implements CallActionSheet.CallActionListener, CallLogAdapter.OnCallActionListener,
        AudioCutterFragment.OnCutListener {
    /**
     * Filter values passed to newInstance. fillRecords maps each one to a database query, and
     * refreshTabs uses them to choose which sibling tabs to reload.
     */
    static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    static final String FILTER_ALL_CALLS = "filter_all_calls";
    static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    static final String FILTER_SEARCH_CALL = "filter_search_call";
    /**
     * Read from the arguments in onCreate. refreshTabs and refreshRelatedLists do nothing when it
     * is empty.
     */
    private String filter;
    private List<CallRecord> records;
    private CallDatabase database;
    private CallLogAdapter recordAdapter;
    private SectionedAdapter dateAdapter;
    /**
     * Used only by the search and history filters. It is null when the one-argument newInstance
     * was used, and setPhoneNumberFilter replaces it.
     */
    private String phoneNumber;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Written by fillRecords on the background thread and shown by updateList and the delete paths
     * once no headers remain.
     */
    private String emptyMessage;
    private LoadRecordsTask loadTask;
    /**
     * Read by buildDateHeaders on each record and by onPostExecute, which drops the results when
     * it is set.
     */
    private boolean loadCancelled;
    /**
     * Position from the last onMoreClick. Rename, note editing and single delete all index records
     * with it, so it must still match the row the action sheet was opened for.
     */
    private int selectedIndex = 0;
    /**
     * Set by onCut. onCutFinished copies its number, name and type into the record for the cut
     * file.
     */
    private CallRecord pendingRecord;

    /**
     * Runs from doInBackground, off the main thread. It fills the task's own list, which
     * onPostExecute hands to records on the main thread, and then derives the section headers.
     */
    private List<Tag> loadItems(List<CallRecord> records) {
        fillRecords(records);
        return buildDateHeaders(records);
    }

    /**
     * Appends to the list given; the caller clears it. filter has to be non-null here, because
     * a switch on a String needs a value. Any value not listed, including FILTER_ALL_CALLS, loads
     * every call.
     */
    private void fillRecords(List<CallRecord> records) {
        switch (filter) {
            case FILTER_SEARCH_CALL: {
                records.addAll(database.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;
            }
            case FILTER_FAVORITE_CALL: {
                records.addAll(database.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;
            }
            case FILTER_OUTGOING_CALL: {
                records.addAll(database.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;
            }
            case FILTER_INCOMING_CALL: {
                records.addAll(database.getIncomingCalls());
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;
            }
            case FILTER_CALLS_HISTORY: {
                records.addAll(database.getCallsByNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            }
            default: {
                records.addAll(database.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
            }
        }
    }

    /**
     * The filter is stored under "extra_call_filter" and read back in onCreate().
     */
    public static CallsFragment newInstance(String filter) {
        CallsFragment fragment = new CallsFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    public static CallsFragment newInstance(String filter, String phoneNumber) {
        CallsFragment fragment = new CallsFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        args.putString("extra_phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Emits one Tag each time a day string differs from every earlier one, at the index of that
     * first record. For example, day strings A, A, B give Tags at positions 0 and 2. A later run
     * of A after B gets no second header, because the map already holds A.
     */
    private List<Tag> buildDateHeaders(List<CallRecord> records) {
        List<Tag> headers = new ArrayList<>();
        // Returns an empty list when detached, since getString needs an attached fragment, or when
        // the current load was cancelled.
        if (!isAdded() || loadCancelled) return headers;

        // Both formats are local instances. The method runs on the load task's thread, and
        // SimpleDateFormat must not be shared across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy",
                Locale.getDefault());
        SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Maps each day string to the index where it first appears. Only the presence of a key is
        // checked.
        HashMap<String, Integer> map = new LinkedHashMap<>();
        if (records != null && !records.isEmpty()) {
            for (int i = 0; i < records.size(); i++) {
                // Checked on every record so that a cancelled load stops building headers early.
                if (!isAdded() || loadCancelled) break;
                CallRecord record = records.get(i);
                String dayStr = record.getCreateDay();
                if (map.get(dayStr) == null) {
                    map.put(dayStr, i);
                    // "Today" is used only when the first record's day string equals today's
                    // yyyyMMdd key. A day string in any other form, or today's first record at a
                    // later index, gets the formatted date instead.
                    if (i == 0 && dateKeyFormat.format(new Date()).equals(dayStr)) {
                        headers.add(new Tag(i, getString(R.string.today)));
                    } else {
                        // The header text comes from the record's getCallAt timestamp, not from
                        // the day string used for grouping.
                        Date date = new Date(record.getCallAt());
                        String dateStr = dateFormat.format(date);
                        headers.add(new Tag(i, dateStr));
                    }
                }
            }
        }
        return headers;
    }

    /**
     * Prefills the field with the current note and puts the cursor at its end. On OK the trimmed
     * text is set on the record before the database write, so the in-memory object holds the new
     * note even when updateCall reports no rows.
     */
    private void showEditNoteDialog(final CallRecord record) {
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText et = (EditText) view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(record.getNote())) {
            et.setText(record.getNote());
            et.setSelection(record.getNote()
                                  .length());
        }
        // Stored in the dialog field inherited from BaseCallFragment.
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setTitle(R.string.action_edit_note)
                                                                       .setView(view)
                                                                       .setPositiveButton(R.string.dialog_btn_ok,
                                                                               (dialog, whichButton) -> {
                                                                                   String note =
                                                                                           et.getText()
                                                                                             .toString()
                                                                                             .trim();
                                                                                   record.setNote(
                                                                                           note);
                                                                                   // A positive row count counts as success. The
                                                                                   // updated record is then written back at
                                                                                   // selectedIndex, so the caller must have set that
                                                                                   // index for this record.
                                                                                   if (database.updateCall(
                                                                                           record)
                                                                                           > 0) {
                                                                                       refreshTabs();
                                                                                       records.set(
                                                                                               selectedIndex,
                                                                                               record);
                                                                                       recordAdapter.notifyDataSetChanged();
                                                                                   } else
                                                                                       Toast.makeText(
                                                                                               getActivity(),
                                                                                               R.string.msg_error_update_record,
                                                                                               Toast.LENGTH_SHORT)
                                                                                            .show();
                                                                               })
                                                                       .setNegativeButton(R.string.dialog_btn_cancel,
                                                                               null)
                                                                       .create();
        // getWindow can be null. When it is present, the keyboard is opened with the dialog and
        // the dialog animation is applied.
        if (dialog.getWindow() != null) {
            dialog.getWindow()
                  .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow()
                  .getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Only the outgoing and favorite filters reload the favorite tab. Every other filter returns
     * without doing anything.
     */
    private void refreshRelatedLists() {
        if (!(getActivity() instanceof MainActivity)) return;
        if (TextUtils.isEmpty(filter)) return;
        switch (filter) {
            case FILTER_OUTGOING_CALL:
            case FILTER_FAVORITE_CALL: {
                // The lookup goes through whatever fragment occupies main_layout. If it is not a
                // MainFragment, for example while the audio cutter has replaced it, no tab is
                // reloaded.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (fragment instanceof MainFragment) {
                    MainFragment mainFragment = (MainFragment) fragment;
                    CallsFragment favCalls = mainFragment.getCallsFragment(MainFragment.TAB_FAVORITE);
                    if (favCalls != null) {
                        favCalls.reload();
                    }
                }
            }
        }
    }

    /**
     * Reloads sibling tabs whose contents may have changed: all reloads incoming, incoming reloads
     * all and outgoing, outgoing reloads favorite and incoming, and favorite reloads outgoing.
     * Search, history and any other filter reload nothing. The caller updates its own list itself.
     */
    private void refreshTabs() {
        if (!(getActivity() instanceof MainActivity)) return;
        if (TextUtils.isEmpty(filter)) return;

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) fragment;
            switch (filter) {
                case FILTER_ALL_CALLS: {
                    CallsFragment inCalls = mainFragment.getCallsFragment(MainFragment.TAB_INCOMING);
                    if (inCalls != null) {
                        inCalls.reload();
                    }
                    break;
                }
                case FILTER_INCOMING_CALL: {
                    CallsFragment allCalls = mainFragment.getCallsFragment(MainFragment.TAB_ALL);
                    if (allCalls != null) {
                        allCalls.reload();
                    }
                    CallsFragment outCalls = mainFragment.getCallsFragment(MainFragment.TAB_OUTGOING);
                    if (outCalls != null) {
                        outCalls.reload();
                    }
                    break;
                }
                case FILTER_OUTGOING_CALL: {
                    CallsFragment favCalls = mainFragment.getCallsFragment(MainFragment.TAB_FAVORITE);
                    if (favCalls != null) {
                        favCalls.reload();
                    }
                    CallsFragment inCalls = mainFragment.getCallsFragment(MainFragment.TAB_INCOMING);
                    if (inCalls != null) {
                        inCalls.reload();
                    }
                    break;
                }
                case FILTER_FAVORITE_CALL: {
                    CallsFragment outCalls = mainFragment.getCallsFragment(MainFragment.TAB_OUTGOING);
                    if (outCalls != null) {
                        outCalls.reload();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing outside MainActivity. Otherwise it enters selection mode again on every call
     * and then shows the count.
     */
    private void showSelectionCount(int selectedCount) {
        if (!(getActivity() instanceof MainActivity)) return;
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.startSelectionMode();
        mainActivity.updateSelectionCount(selectedCount);
    }

    /**
     * Works on the record at selectedIndex, which onRename has just stored. The existing name is
     * selected, so typing replaces it.
     */
    private void showRenameDialog() {
        CallRecord record = records.get(selectedIndex);
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText et = (EditText) view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(record.getPeopleName())) {
            et.setText(record.getPeopleName());
            et.selectAll();
        }
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setTitle(R.string.action_rename)
                                                                       .setView(view)
                                                                       .setPositiveButton(R.string.dialog_btn_ok,
                                                                               (dialog, whichButton) -> {
                                                                                   String name =
                                                                                           et.getText()
                                                                                             .toString()
                                                                                             .trim();
                                                                                   record.setPeopleName(
                                                                                           name);
                                                                                   // With an empty name the colour is keyed on the
                                                                                   // phone number. Otherwise it is keyed on the name,
                                                                                   // so renaming can change the colour.
                                                                                   if (TextUtils.isEmpty(
                                                                                           name)) {
                                                                                       record.setColor(
                                                                                               AppUtils.pickColorForKey(
                                                                                                       context,
                                                                                                       record.getPhoneNumber()));
                                                                                   } else {
                                                                                       record.setColor(
                                                                                               AppUtils.pickColorForKey(
                                                                                                       context,
                                                                                                       name));
                                                                                   }
                                                                                   if (database.updateCall(
                                                                                           record)
                                                                                           > 0) {
                                                                                       refreshTabs();
                                                                                       records.set(
                                                                                               selectedIndex,
                                                                                               record);
                                                                                       recordAdapter.notifyDataSetChanged();
                                                                                       Toast.makeText(
                                                                                               getActivity(),
                                                                                               R.string.rename_success,
                                                                                               Toast.LENGTH_SHORT)
                                                                                            .show();
                                                                                   } else {
                                                                                       Toast.makeText(
                                                                                               getActivity(),
                                                                                               R.string.msg_error_rename_call,
                                                                                               Toast.LENGTH_SHORT)
                                                                                            .show();
                                                                                   }
                                                                               })
                                                                       .setNegativeButton(R.string.dialog_btn_cancel,
                                                                               null)
                                                                       .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow()
                  .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow()
                  .getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Skips reloading while rows are selected, because reload() clears the selection.
     * recordAdapter exists here because onViewCreated runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recordAdapter.getSelectedCount() == 0) {
            reload();
        }
    }

    /**
     * Does nothing when nothing is selected, which avoids a needless redraw.
     */
    public void clearSelection() {
        if (recordAdapter.getSelectedCount() > 0) {
            recordAdapter.clearSelection();
            recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For each selected record, the database row is deleted, its file is removed if present, and
     * the record is taken out of records with List.remove(Object). The success toast is shown
     * whenever the selection was non-empty.
     */
    public void deleteSelected() {
        List<CallRecord> deletedList = recordAdapter.getSelectedRecords();
        if (!deletedList.isEmpty()) {
            for (CallRecord record : deletedList) {
                database.deleteCall(record);
                File file = new File(record.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
                records.remove(record);
            }

            // Headers are rebuilt because the removals shift positions. Deleting index 0 from day
            // strings A, A, B moves B's header from 2 to 1. This runs on the main thread and needs
            // the fragment attached, or no headers are produced.
            List<Tag> tags = buildDateHeaders(records);
            Tag[] sections = new Tag[tags.size()];
            dateAdapter.setSections(tags.toArray(sections));
            recordAdapter.notifyDataSetChanged();
            dateAdapter.notifyDataSetChanged();
            if (tags.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
            refreshTabs();
            ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * A running task is cancelled with interruption. The new task's constructor then clears
     * loadCancelled, and the field already points at the new task when the old onCancelled
     * arrives, so the old task cannot flag the new load. Rows and selection are cleared at once so
     * stale rows vanish while the spinner shows.
     */
    void reload() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);
        records.clear();
        recordAdapter.clearSelection();
        recordAdapter.notifyDataSetChanged();
        loadTask = new LoadRecordsTask(this);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The database comes from CallDatabase.getInstance. Both argument keys are the ones written by
     * newInstance.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = CallDatabase.getInstance(getActivity());
        if (getArguments() != null) {
            filter = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }
    }

    /**
     * Toggles between all and none. With 5 rows and 3 selected it checks all 5, hands records to
     * the adapter and returns true. With 5 of 5 selected it unchecks every row, clears the
     * adapter's selection and returns false. Only the true branch updates the activity's count.
     */
    public boolean selectAll() {
        boolean isSelectAll = recordAdapter.getSelectedCount() != records.size();
        for (CallRecord record : records) {
            record.checked = isSelectAll;
        }
        recordAdapter.notifyDataSetChanged();
        if (isSelectAll) {
            recordAdapter.setSelectedRecords(records);
            showSelectionCount(recordAdapter.getSelectedCount());
            return true;
        } else {
            recordAdapter.setSelectedRecords(new ArrayList<>());
            return false;
        }
    }

    @Override
    public void onEdit(CallRecord record) {
        showEditNoteDialog(record);
    }

    /**
     * Replaces the number used by the search and history queries and starts a new load at once, so
     * the view must already exist.
     */
    void setPhoneNumberFilter(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        reload();
    }

    /**
     * Passing false stops a pull-to-refresh gesture from calling reload().
     */
    public void setNormalMode(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    /**
     * Called after the action sheet changes a call. Only the favorite tab may need reloading, via
     * refreshRelatedLists.
     */
    @Override
    public void onCallUpdated() {
        refreshRelatedLists();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The player dialog opens only when the recording file exists on disk. It gets the record id
     * and a callback that runs refreshRelatedLists on this fragment.
     */
    @Override
    public void onOpenItem(int position) {
        File file = new File(records.get(position)
                                    .getFilePath());
        if (file.exists()) {
            CallsFragment fragment = CallsFragment.this;
            RecordPlayerDialogFragment.newInstance(
                    records.get(position)
                           .getId(), () -> fragment.refreshRelatedLists())
                                      .show(requireActivity().getSupportFragmentManager(), null);
        } else {
            ToastHelper.show(getActivity(),
                    getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The file is removed only after the database reports a deleted row. The row is removed from
     * records by selectedIndex rather than by the record itself, so it depends on onMoreClick
     * having set that index. The success toast appears only when the file existed and was deleted.
     */
    private void deleteRecord(CallRecord record) {
        if (database.deleteCall(record) > 0) {
            refreshTabs();
            File file = new File(record.getFilePath());
            if (file.exists()) {
                if (file.delete()) {
                    ToastHelper.show(getActivity(),
                            getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
                }
            }
            records.remove(selectedIndex);
            List<Tag> tags = buildDateHeaders(records);
            Tag[] sections = new Tag[tags.size()];
            dateAdapter.setSections(tags.toArray(sections));
            recordAdapter.notifyDataSetChanged();
            dateAdapter.notifyDataSetChanged();
            // When the last row is gone, the empty message from the last fillRecords replaces the
            // list.
            if (tags.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(getActivity(),
                    R.string.msg_delete_record_fail, Toast.LENGTH_SHORT)
                 .show();
        }
    }

    /**
     * Deletion waits for the user's OK. Cancel closes the dialog and changes nothing.
     */
    private void confirmDelete(final CallRecord record) {
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                           .setTitle(R.string.action_delete)
                           .setMessage(R.string.confirm_delete_record)
                           .setPositiveButton(R.string.dialog_btn_ok, (dialog, whichButton) ->
                                                              deleteRecord(record))
                           .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    /**
     * Remembers the record for onCutFinished and swaps the audio cutter into main_layout. Because
     * the transaction is on the back stack, Back returns to the list.
     */
    @Override
    public void onCut(CallRecord record) {
        pendingRecord = record;
        AudioCutterFragment cutterFragment =
                AudioCutterFragment.newInstance(record.getFilePath(), this);
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_layout, cutterFragment)
                .addToBackStack(null)
                .commit();
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable
                    Bundle savedInstanceState) {
        // Only inflates the layout. Views and adapters are wired in onViewCreated.
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // A pull-to-refresh runs a full reload(), the same as the other reload paths.
        refreshLayout.setOnRefreshListener(this::reload);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        RecyclerView lvCall = view.findViewById(R.id.rv_call);
        // Tells RecyclerView that adapter changes don't resize the view itself.
        lvCall.setHasFixedSize(true);
        lvCall.setLayoutManager(new LinearLayoutManager(getActivity()));

        // records is created here and handed to CallLogAdapter. reload, a finished load and the
        // delete paths change this same field in place and then call
        // recordAdapter.notifyDataSetChanged().
        records = new ArrayList<>();
        recordAdapter = new CallLogAdapter(getActivity(), records);
        recordAdapter.setListener(this);
        // dateAdapter wraps recordAdapter and is what the RecyclerView shows. Its sections are the
        // Tag arrays from buildDateHeaders, so every change notifies both adapters and, when rows
        // move, resets the sections.
        dateAdapter = new SectionedAdapter(getActivity(), recordAdapter);
        lvCall.setAdapter(dateAdapter);

        emptyView = view.findViewById(R.id.text_no_record);
    }

    /**
     * Keeps the activity's selection count in step whenever a row's check state changes.
     */
    @Override
    public void onSelectionToggle(int position) {
        showSelectionCount(recordAdapter.getSelectedCount());
    }

    @Override
    public void onDelete(CallRecord record) {
        confirmDelete(record);
    }

    /**
     * Stores the position before opening the sheet, because the rename, note and delete callbacks
     * that follow identify the row through selectedIndex.
     */
    @Override
    public void onMoreClick(int position) {
        selectedIndex = position;
        CallRecord record = records.get(position);
        CallActionSheet sheet = CallActionSheet.newInstance(record.getId(),
                record.getColor(), this);
        sheet.show(requireActivity().getSupportFragmentManager(),
                sheet.getTag());
    }

    /**
     * Reads the cut file's duration through MediaMetadataRetriever, where METADATA_KEY_DURATION is
     * a string of milliseconds. It then inserts a new record that copies the number, name and type
     * from pendingRecord and uses the current time, an empty note, the cut path and today's
     * yyyyMMdd key. Only the sibling tabs are reloaded; this fragment's own list is not touched
     * here.
     */
    @Override
    public void onCutFinished(String cutFilePath) {
        DebugLog.logError("onCutSuccess");
        Uri uri = Uri.parse(cutFilePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), uri);
        String time = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // release() is declared to throw IOException, which is caught and printed so the
            // insert still goes ahead.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A value of "61500", for example, becomes a duration of 61500 milliseconds.
        int duration = Integer.parseInt(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());
        CallRecord newRecord = new CallRecord(pendingRecord.getPhoneNumber(),
                pendingRecord.getPeopleName(), pendingRecord.getType(),
                System.currentTimeMillis(), "", false, cutFilePath,
                duration, sdf.format(new Date())
        );
        database.insertCall(newRecord);
        refreshTabs();
    }

    /**
     * Runs on the main thread after a load. With no headers it shows emptyMessage and hides the
     * list. Otherwise it installs the sections and notifies both adapters. Either way the spinner
     * stops.
     */
    private void updateList(List<Tag> tags) {
        if (tags.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            Tag[] sections = new Tag[tags.size()];
            dateAdapter.setSections(tags.toArray(sections));
            recordAdapter.notifyDataSetChanged();
            dateAdapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Puts the record from the sheet at selectedIndex first, because showRenameDialog reads the
     * record from that slot.
     */
    @Override
    public void onRename(CallRecord record) {
        records.set(selectedIndex, record);
        showRenameDialog();
    }

    @Override
    public void onItemClick(int position) {
        showSelectionCount(recordAdapter.getSelectedCount());
    }

    /**
     * Static, holding the fragment only through a WeakReference, so a pending load does not keep
     * the fragment reachable. loadCancelled is reset when a task is created and set again by
     * onCancelled of the current load.
     */
    private static class LoadRecordsTask
            extends AsyncTask<Void, Void, List<Tag>> {
        /**
         * Every use calls get() again and checks for null, because the fragment can be collected
         * between calls.
         */
        private WeakReference<CallsFragment> fragmentRef;
        /**
         * Filled on the background thread and copied into records only in onPostExecute, so the
         * adapter's list is changed only on the main thread.
         */
        private final List<CallRecord> loaded = new ArrayList<>();

        LoadRecordsTask(CallsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // The constructor runs on the main thread inside reload(), where the fragment is still
            // strongly held.
            fragmentRef.get().loadCancelled = false;
        }

        @Override protected List<Tag> doInBackground(Void... params) {
            // A null result makes onPostExecute return without touching the fragment.
            if (fragmentRef.get() == null) return null;
            return fragmentRef.get().loadItems(loaded);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only the fragment's current load sets the flag, so a superseded one that ends late
            // cannot stop its successor.
            if (fragmentRef.get() != null && fragmentRef.get().loadTask == this) {
                fragmentRef.get().loadCancelled = true;
            }
            DebugLog.logError("onCancelled");
        }

        @Override protected void onPostExecute(List<Tag> tags) {
            // null means the fragment was gone when the load started, so there is nothing to
            // update.
            if (tags == null) return;
            if (fragmentRef.get() == null || fragmentRef.get().loadCancelled)
                return;
            // The list is cleared and refilled rather than replaced, because CallLogAdapter holds
            // this same list object.
            fragmentRef.get().records.clear();
            fragmentRef.get().records.addAll(loaded);
            fragmentRef.get().updateList(tags);
        }
    }
}
