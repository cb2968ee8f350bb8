/*
 * Shows the call list for one phone number. The toolbar is titled with the contact name, or with
 * the number when no name is given. A CallsFragment filtered by that number sits in content_layout
 * as a child fragment. The public selection, delete and reload methods pass straight through to
 * that child, which exists only after onViewCreated has run.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.media.callrecorder.auto.R;

public class CallHistoryFragment extends BaseCallFragment implements Toolbar.OnMenuItemClickListener {
  private Toolbar toolbar;
  private String phoneNumber;
  private String peopleName;
  private CallsFragment listFragment;

  public static CallHistoryFragment newInstance(String phoneNumber, String peopleName) {
    CallHistoryFragment fragment = new CallHistoryFragment();
    Bundle bundle = new Bundle();
    bundle.putString("extra_phone_number", phoneNumber);
    bundle.putString("extra_people_name", peopleName);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void popBackStack() {
    super.popBackStack();
  }

  public void clearSelection() {
    listFragment.clearSelection();
  }

  public void deleteSelected() {
    listFragment.deleteSelected();
  }

  public void reload() {
    listFragment.reload();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A null or empty name here makes the toolbar fall back to the phone number.
    phoneNumber = getArguments().getString("extra_phone_number");
    peopleName = getArguments().getString("extra_people_name");
  }

  public boolean selectAll() {
    return listFragment.selectAll();
  }

  public void setNormalMode(boolean flag) {
    listFragment.setNormalMode(flag);
  }

  /**
   * Only the call item is handled, and false is returned for every item, including the one that
   * was handled.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_call:
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        break;
    }
    return false;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_call_history, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    toolbar = view.findViewById(R.id.toolbar);
    if (TextUtils.isEmpty(peopleName)) {
      toolbar.setTitle(phoneNumber);
    } else {
      toolbar.setTitle(peopleName);
    }
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
    // The back arrow pops the activity's back stack and returns to the screen this fragment
    // replaced.
    toolbar.setNavigationOnClickListener(view1 -> popBackStack());

    toolbar.inflateMenu(R.menu.menu_calls_history);
    toolbar.setOnMenuItemClickListener(this);

    // Using the child fragment manager ties the list's lifecycle to this fragment. A new
    // listFragment is created each time the view is created.
    listFragment = CallsFragment.newInstance("filter_calls_history", phoneNumber);
    getChildFragmentManager().beginTransaction()
        .replace(R.id.content_layout, listFragment)
        .commit();
  }
}
