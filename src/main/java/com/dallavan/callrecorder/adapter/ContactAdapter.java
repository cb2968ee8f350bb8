/*
 * Shows a list of ContactEntry rows, each with a photo or a tinted placeholder, and lets the user
 * select rows by tapping. Selection is held twice: as the pinned flag on each entry and as
 * position keys in a SparseBooleanArray; toggleSelection, clearSelection and selectAll update
 * both. A tap toggles and animates that row, then reports its position to the optional
 * OnContactClickListener. getSelectedContacts and getSelectedPositions read the selection back in
 * ascending position order.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CardFlipAnimator;
import com.dallavan.callrecorder.model.ContactEntry;
import com.media.callrecorder.auto.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private Context context;
    private List<ContactEntry> contacts;
    /**
     * Holds only selected positions: deselected keys are deleted rather than set to false, so
     * size() equals the selected count.
     */
    private SparseBooleanArray selectedPositions;
    private OnContactClickListener listener;

    public ContactAdapter(Context context, List<ContactEntry> list) {
        this.context = context;
        contacts = list;
        selectedPositions = new SparseBooleanArray();
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {

        ContactEntry entry = contacts.get(position);
        // Photos are looked up by entry.name, the same value shown as the second line when the
        // display name differs from it.
        String photoUri = AppUtils.getContactPhotoPrefs(context).getString(entry.name, null);
        if (photoUri != null) {
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                // Unlike the call list, this crops the bitmap to a circle before display.
                holder.profileImage.setImageBitmap(AppUtils.toCircleBitmap(bm));
                holder.profileImage.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                holder.profileImage.setColorFilter(AppUtils.getColorAt(context, entry.colorIndex));
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.profileImage.setColorFilter(AppUtils.getColorAt(context, entry.colorIndex));
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // When the display name equals the name, only one line is shown. displayName must not be
        // null here, because equals is called on it.
        if (entry.displayName.equals(entry.name)) {
            holder.nameText.setText(entry.name);
            holder.phoneText.setVisibility(View.GONE);
        } else {
            holder.nameText.setText(entry.displayName);
            holder.phoneText.setText(entry.name);
            holder.phoneText.setVisibility(View.VISIBLE);
        }

        // Draws the pinned state without animation. Rotation and alpha are reset because a
        // recycled row may keep values from an earlier flip.
        if (entry.pinned) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        // Selection toggles even when no listener is set; the listener is only told afterwards.
        // The lambda captures the position from this bind.
        holder.contactLayout.setOnClickListener(v -> {
            toggleSelection(holder, position);
            if (listener != null) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, phoneText;
        View contactLayout;
        ImageView profileImage, peopleIcon;
        RelativeLayout iconBack, iconFront, iconContainer;

        ContactViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.text_people_name);
            phoneText = (TextView) view.findViewById(R.id.text_phone_number);
            contactLayout = view.findViewById(R.id.item_contact);
            profileImage = (ImageView) view.findViewById(R.id.ic_profile);
            peopleIcon = (ImageView) view.findViewById(R.id.ic_people);
            iconBack = (RelativeLayout) view.findViewById(R.id.icon_back);
            iconFront = (RelativeLayout) view.findViewById(R.id.icon_front);
            iconContainer = (RelativeLayout) view.findViewById(R.id.icon_container);
        }
    }

    public interface OnContactClickListener {
        void onItemClick(int position);
    }

    /**
     * Keeps pinned and selectedPositions in step, then animates just this holder instead of
     * notifying the adapter.
     */
    private void toggleSelection(ContactViewHolder holder, int position) {
        ContactEntry contactEntry = contacts.get(position);
        if (contactEntry.pinned) {
            contactEntry.pinned = false;
            selectedPositions.delete(position);
        } else {
            contactEntry.pinned = true;
            selectedPositions.put(position, true);
        }

        updateSelectionState(holder, position);
    }

    /**
     * The target side is shown upright at full alpha before flipCards runs, with true flipping to
     * the pinned side and false flipping back.
     */
    private void updateSelectionState(ContactViewHolder holder, int position) {
        if (contacts.get(position).pinned) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            CardFlipAnimator.flipCards(context, holder.iconBack, holder.iconFront, true);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            CardFlipAnimator.flipCards(context, holder.iconBack, holder.iconFront, false);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    private void resetRotation(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    public void setListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike a single toggle, this calls notifyDataSetChanged, so every row is redrawn unpinned
     * without animation.
     */
    public void clearSelection() {
        selectedPositions.clear();
        for (ContactEntry entry : contacts) {
            entry.pinned = false;
        }
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so contacts come back in ascending position order.
     * The positions index into the current list.
     */
    public List<ContactEntry> getSelectedContacts() {
        List<ContactEntry> selectedContacts = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedContacts.add(contacts.get(selectedPositions.keyAt(i)));
        }

        return selectedContacts;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Same ascending order as getSelectedContacts.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedPositionList = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedPositionList.add(selectedPositions.keyAt(i));
        }

        return selectedPositionList;
    }

    // Selects every item, or clears the selection when all are already selected
    public void selectAll() {
        // With 5 contacts and 2 selected, all 5 become selected; with all 5 selected, keys 0 to 4
        // are deleted. Every entry's pinned flag is then set to match, and the notify call redraws
        // all rows.
        int count = getItemCount();
        boolean toSelectAll = count != getSelectedCount();
        if (toSelectAll) {
            for (int i = 0; i < count; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0; i < count; i++) {
                selectedPositions.delete(i);
            }
        }

        for (ContactEntry entry : contacts) {
            entry.pinned = toSelectAll;
        }

        notifyDataSetChanged();
    }
}
