/*
 * Wraps a CallLogAdapter and inserts section header rows, built from Tag objects, between its
 * rows. setSections places each header at a global position and stores that position in the Tag's
 * count field. toWrappedPosition and toGlobalPosition convert between the two numberings by
 * counting the headers that come before a position. View types are shifted up by one so that 0
 * means a header, and a data observer forwards changes in the wrapped adapter with translated
 * positions.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.model.Tag;
import com.media.callrecorder.auto.R;

import java.util.Arrays;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_SECTION = 0;

    private Context context;
    private CallLogAdapter callLogAdapter;
    /**
     * Keyed by each header's global position; a Tag's id is the wrapped position where its section
     * starts.
     */
    private SparseArray<Tag> sections;
    /**
     * Updated by the observer; when the wrapped adapter is empty, no headers are shown either.
     */
    private boolean hasContent;

    public SectionedAdapter(Context context, CallLogAdapter adapter) {
        hasContent = true;
        sections = new SparseArray<>();
        this.context = context;
        callLogAdapter = adapter;
        // Forwards each change in the wrapped adapter, with the start position moved past the
        // headers that come before it.
        callLogAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasContent = callLogAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasContent = callLogAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeInserted(toGlobalPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasContent = callLogAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeRemoved(toGlobalPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasContent = callLogAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeChanged(toGlobalPosition(positionStart), itemCount);
            }
        });
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionTitle;

        SectionViewHolder(View view) {
            super(view);
            sectionTitle = (TextView) view.findViewById(R.id.section_text);
        }
    }

    private boolean isSectionPosition(int position) {
        return sections.get(position) != null;
    }

    // Maps a position in this adapter to the wrapped adapter, -1 for a section header
    private int toWrappedPosition(int position) {
        if (isSectionPosition(position)) {
            return -1;
        }

        // Subtracts one for each header at or before position, relying on SparseArray iterating in
        // ascending key order. With headers at 0 and 4, global 5 maps to 5 - 2 = 3 and global 1
        // maps to 0.
        int offset = 0;
        for (int k = 0; k < sections.size(); k++) {
            if (sections.valueAt(k).count > position) {
                break;
            }
            --offset;
        }
        return position + offset;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION) {
            View sectionView = LayoutInflater.from(context).inflate(R.layout.section, parent, false);
            return new SectionViewHolder(sectionView);
        } else {
            // getItemViewType shifted the wrapped types up by one, so one is taken off here: type
            // 1 becomes a call row and type 2 an ad row.
            return callLogAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    /**
     * Adds one for each section whose id is at or below position: with ids 0 and 3, wrapped 2
     * becomes 3 and wrapped 3 becomes 5.
     */
    public int toGlobalPosition(int position) {
        int offset = 0;
        for (int k = 0; k < sections.size(); k++) {
            if (sections.valueAt(k).id > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    public void setSections(Tag[] sectionItems) {
        sections.clear();
        // Sorts the caller's array in place, and the loop below overwrites each Tag's count.
        Arrays.sort(sectionItems, (o, o1) -> Integer.compare(o.id, o1.id));

        // each header before a section shifts its position by one
        int offset = 0;
        for (Tag section : sectionItems) {
            // With ids 0 and 3, the headers land at global positions 0 and 4.
            section.count = (section.id + offset);
            sections.append(section.count, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionPosition(position)) {
            ((SectionViewHolder) holder).sectionTitle.setText(sections.get(position).label);
        } else {
            callLogAdapter.onBindViewHolder((CallLogAdapter.CallViewHolder) holder, toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionPosition(position) ? TYPE_SECTION : callLogAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index. Wrapped rows keep
        // RecyclerView's default item id, because CallLogAdapter does not override getItemId.
        return isSectionPosition(position) ? (Integer.MAX_VALUE - sections.indexOfKey(position)) : callLogAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        // hasContent starts as true, so headers show until the first observer callback reports an
        // empty wrapped adapter.
        return hasContent? (callLogAdapter.getItemCount() + sections.size()) : 0;
    }
}
