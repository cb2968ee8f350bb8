/*
 * Shows a bottom sheet of actions for one call record, loaded from CallDatabase by the id passed
 * to newInstance. onCreate reads the id and color from the arguments. setupDialog then builds the
 * header and picks which actions are visible, based on the record's number, name and favorite
 * state and on the fragment in main_layout. onClick runs the chosen action. Edits, deletes, cuts
 * and renames go back to the CallActionListener given at creation, while favorites, sharing,
 * calling, adding a contact, history and details are handled here.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.core.DialogHelper;
import com.dallavan.callrecorder.core.FileUriHelper;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.view.ToastHelper;
import com.dallavan.core.Stats;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.media.callrecorder.auto.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bottom sheet of actions for one call record. Every handled click runs its action and then calls
 * dismiss(). The header and all icons take the color passed to newInstance.
 */
public class CallActionSheet extends BottomSheetDialogFragment implements View.OnClickListener {
  private CallRecord callRecord;
  private int color;
  private CallActionListener listener;
  private ImageView favIcon;
  private TextView favText;
  private TextView noteText;

  /**
   * The id and color go into the arguments bundle that onCreate reads. The listener is set
   * straight on the field, so it is not part of the arguments.
   */
  public static CallActionSheet newInstance(int callId, int color,
                                            CallActionListener listener) {
    CallActionSheet fragment = new CallActionSheet();
    fragment.listener = listener;
    Bundle bundle = new Bundle();
    bundle.putInt("extra_call_id", callId);
    bundle.putInt("extra_color", color);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * A null or empty note leaves noteText as the layout set it. Otherwise the note is HTML-encoded
   * before it is wrapped in the font tag, so a note like a<b shows as a<b instead of being parsed
   * as markup.
   */
  private void showNote(String note) {
    if (!TextUtils.isEmpty(note)) {
      noteText.setText(
          Html.fromHtml(
              getString(R.string.action_edit_note) + " <font color='#109c56'>(" + TextUtils.htmlEncode(note) +
                  ")</font>"));
    }
  }

  private void shareRecording() {
    // Sends the recording as an audio stream through a chooser. The read-URI flag lets the
    // receiving app open the URI that FileUriHelper builds for the file at callRecord's path.
    Intent share = new Intent();
    share.setAction(Intent.ACTION_SEND);
    share.setType("audio/*");
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getFileUri(getContext(), new File(callRecord.getFilePath())));
    startActivity(Intent.createChooser(share, getString(R.string.share_to)));
  }

  @Override
  public void onPause() {
    SharedPreferences preferences = AppUtils.getDefaultPrefs(getActivity());
    // The app lock preference defaults to false. When it is on, dismiss() runs before super.onPause().
    if (preferences.getBoolean("enable_app_lock", false)) {
      dismiss();
    }
    super.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Let the sheet wrap its content height
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Dialog dialog = requireDialog();
      if (null != dialog.getWindow()) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setupDialog and onClick both use callRecord and color, so they depend on these being set
    // here first. A missing extra_call_id reads as 0.
    int callId = getArguments().getInt("extra_call_id");
    callRecord = CallDatabase.getInstance(getActivity()).getCallById(callId);
    color = getArguments().getInt("extra_color");
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.action_add_to_contact:
        Intent addToContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        addToContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        addToContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, callRecord.getPhoneNumber());
        // Started on getActivity(), so the result with request code 3 goes there, not to this sheet.
        getActivity().startActivityForResult(addToContactIntent, 3);
        dismiss();
        break;

      case R.id.action_add_to_fav:
        // The flag is flipped in memory first and then written. The listener is told only when
        // updateCall reports at least one changed row, but the toast below follows the new
        // in-memory state either way.
        callRecord.setFav(!callRecord.isFav());
        CallDatabase database = CallDatabase.getInstance(getActivity());
        if (database.updateCall(callRecord) > 0) {
          listener.onCallUpdated();
        }
        if (callRecord.isFav()) {
          ToastHelper.show(requireContext(), getString(R.string.action_add_to_favorites_list), Toast.LENGTH_SHORT);
        } else {
          ToastHelper.show(requireContext(), getString(R.string.action_remove_favorites_list), Toast.LENGTH_SHORT);
        }
        dismiss();
        break;

      case R.id.action_edit:
        listener.onEdit(callRecord);
        dismiss();
        break;

      case R.id.action_delete:
        listener.onDelete(callRecord);
        dismiss();
        break;

      case R.id.action_share:
        shareRecording();
        dismiss();
        break;

      case R.id.action_cut:
        // finishSelectionMode runs only when getActivity() is a MainActivity. Other hosts skip it.
        if (getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).finishSelectionMode();
        }
        listener.onCut(callRecord);
        Stats.track();
        dismiss();
        break;

      case R.id.action_history:
        if (getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).finishSelectionMode();
        }
        // Replaces whatever is in main_layout with the history for this number, and addToBackStack
        // lets back return to the previous screen. setupDialog hides this action when main_layout
        // already holds a CallHistoryFragment.
        getActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.main_layout,
                CallHistoryFragment.newInstance(callRecord.getPhoneNumber(), callRecord.getPeopleName()))
            .addToBackStack(null)
            .commit();
        dismiss();
        break;

      case R.id.action_call:
        // ACTION_CALL places the call straight away instead of opening the dialer with the number
        // filled in.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callRecord.getPhoneNumber())));
        dismiss();
        break;

      case R.id.action_detail:
        // The detail dialog shows time and date, while the header shows only HH:mm. callAt is
        // read as epoch milliseconds.
        SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());
        // The contact name line is added only when a name is set, so a record with an empty name
        // shows just number, time, duration and path.
        String detail = getString(R.string.detail_phone_number) + " " + callRecord.getPhoneNumber();
        detail += !TextUtils.isEmpty(callRecord.getPeopleName())
            ? "\n" + getString(R.string.detail_contact_name) + " " + callRecord.getPeopleName()
            : "";
        detail += "\n" + getString(R.string.detail_call_at) + " " +
            myFormat.format(new Date(callRecord.getCallAt())) +
            "\n" + getString(R.string.detail_duration) + " " + AppUtils.formatDuration(callRecord.getFileDuration()) +
            "\n" + getString(R.string.detail_file_path) + " " + callRecord.getFilePath();
        // The detail dialog is built on the activity as a separate dialog and is shown before
        // dismiss() closes this sheet.
        DialogHelper.createAlertDialog(getActivity(),
            getString(R.string.action_detail),
            detail).show();
        dismiss();
        break;

      case R.id.action_rename:
        listener.onRename(callRecord);
        dismiss();
        break;
    }
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void setupDialog(Dialog dialog, int style) {
    // Builds the sheet's whole view here rather than in onCreateView and sets it on the dialog
    // passed in. callRecord and color must already be loaded by onCreate.
    View contentView = View.inflate(getContext(), R.layout.fragment_action_bottom_sheet, null);

    TextView peopleName = (TextView) contentView.findViewById(R.id.text_people_name);
    ImageView callTypeIcon = (ImageView) contentView.findViewById(R.id.ic_call_type);
    favIcon = (ImageView) contentView.findViewById(R.id.ic_fav);
    favText = (TextView) contentView.findViewById(R.id.text_fav);
    TextView callAt = (TextView) contentView.findViewById(R.id.text_call_at);
    TextView duration = (TextView) contentView.findViewById(R.id.text_duration);
    noteText = (TextView) contentView.findViewById(R.id.text_note);
    ImageView editIcon = (ImageView) contentView.findViewById(R.id.ic_edit);
    ImageView deleteIcon = (ImageView) contentView.findViewById(R.id.ic_delete);
    ImageView shareIcon = (ImageView) contentView.findViewById(R.id.ic_share);
    ImageView historyIcon = (ImageView) contentView.findViewById(R.id.ic_history);
    ImageView uploadIcon = (ImageView) contentView.findViewById(R.id.ic_upload);
    ImageView addToContactIcon = (ImageView) contentView.findViewById(R.id.ic_contact);
    ImageView detailIcon = (ImageView) contentView.findViewById(R.id.ic_detail);
    ImageView cutIcon = (ImageView) contentView.findViewById(R.id.ic_cut);
    ImageView renameIcon = (ImageView) contentView.findViewById(R.id.ic_rename);
    LinearLayout llHeader = (LinearLayout) contentView.findViewById(R.id.ll_header);

    // The header and every icon listed here take the passed color. favIcon gets it further down,
    // after its image is chosen.
    llHeader.setBackgroundColor(color);
    editIcon.setColorFilter(color);
    deleteIcon.setColorFilter(color);
    shareIcon.setColorFilter(color);
    historyIcon.setColorFilter(color);
    uploadIcon.setColorFilter(color);
    addToContactIcon.setColorFilter(color);
    detailIcon.setColorFilter(color);
    cutIcon.setColorFilter(color);
    renameIcon.setColorFilter(color);

    // The number is compared against the literal strings Incoming and Outgoing. Only that branch
    // makes rename visible and gives it a click listener, since the listener block at the end
    // leaves action_rename out.
    String number = callRecord.getPhoneNumber();
    if (number.equals("Incoming") || number.equals("Outgoing")) {
      // No real number known: only renaming makes sense
      contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
      contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
      contentView.findViewById(R.id.action_call).setVisibility(View.GONE);
      contentView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.action_rename).setOnClickListener(this);
      if (TextUtils.isEmpty(callRecord.getPeopleName())) {
        peopleName.setText(number);
      } else {
        peopleName.setText(callRecord.getPeopleName());
      }
    } else {
      // With a real number, add-to-contact is shown only when no contact name is stored, and the
      // header then falls back to the number.
      if (TextUtils.isEmpty(callRecord.getPeopleName())) {
        peopleName.setText(number);
        contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
      } else {
        peopleName.setText(callRecord.getPeopleName());
        contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
      }
    }

    // Any type other than TYPE_INCOMING gets the outgoing icon.
    if (callRecord.getType() == CallRecord.TYPE_INCOMING) {
      callTypeIcon.setImageResource(R.drawable.ic_call_received_white_24dp);
    } else {
      callTypeIcon.setImageResource(R.drawable.ic_call_made_white_24dp);
    }

    // The duration is wrapped in parentheses and shown beside the HH:mm call time.
    duration.setText("(" + AppUtils.formatDuration(callRecord.getFileDuration()) + ")");
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    callAt.setText(formatter.format(new Date(callRecord.getCallAt())));

    // The favorite row shows what the next tap will do: a filled heart with the remove label for a
    // favorite, or an outlined heart with the add label otherwise.
    if (callRecord.isFav()) {
      favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
      favText.setText(R.string.action_remove_favorites_list);
    } else {
      favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
      favText.setText(R.string.action_add_to_favorites_list);
    }
    favIcon.setColorFilter(color);
    showNote(callRecord.getNote());

    // Hides history when main_layout already shows a CallHistoryFragment, so history is not opened
    // again from inside itself.
    Fragment currentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
    if (currentFragment instanceof CallHistoryFragment) {
      contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
    }

    // Listeners are attached after setContentView, and every one of these clicks goes to onClick.
    // Actions hidden above stay hidden and cannot be tapped.
    dialog.setContentView(contentView);

    contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
    contentView.findViewById(R.id.action_edit).setOnClickListener(this);
    contentView.findViewById(R.id.action_delete).setOnClickListener(this);
    contentView.findViewById(R.id.action_share).setOnClickListener(this);
    contentView.findViewById(R.id.action_history).setOnClickListener(this);
    contentView.findViewById(R.id.action_upload).setOnClickListener(this);
    contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
    contentView.findViewById(R.id.action_call).setOnClickListener(this);
    contentView.findViewById(R.id.action_detail).setOnClickListener(this);
    contentView.findViewById(R.id.action_cut).setOnClickListener(this);
  }

  /**
   * Callbacks to the owner of the sheet. Records passed in are the copy loaded in onCreate().
   * onCallUpdated fires only after updateCall changed a row.
   */
  interface CallActionListener {
    void onDelete(CallRecord record);

    void onCut(CallRecord record);

    void onEdit(CallRecord record);

    void onRename(CallRecord record);

    void onCallUpdated();
  }
}
