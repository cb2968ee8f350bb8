/*
 * Binds a list of CallRecord objects into RecyclerView rows and mixes native ads into rows whose
 * position is a multiple of seven. It also tracks a multi-selection of records. onBindViewHolder
 * fills every row, ad rows included, with record data, photo and selection state, then installs
 * click listeners that toggle selection or forward actions to an OnCallActionListener. Selection
 * lives in two places that toggleSelection keeps in step: the checked flag on each record and the
 * selectedRecords list, whose size decides whether a row tap opens the record or toggles it.
 * Binding draws the selection state directly, while taps go through bindSelectionState to animate
 * the icon flip.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CardFlipAnimator;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.core.NativeAdHolder;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.callrecorder.auto.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallViewHolder> {
    private static final int TYPE_CALL = 0;
    private static final int TYPE_AD = 1;

    private Context context;
    /**
     * Held by reference, so the caller's changes show up after a notify call; adapter positions
     * index straight into this list.
     */
    private List<CallRecord> records;
    /**
     * Records currently selected, kept in step with each record's checked flag by toggleSelection.
     */
    private List<CallRecord> selectedRecords;
    /**
     * Ads from the shared NativeAdHolder, read once at construction; ad rows cycle through them by
     * position.
     */
    private List<UnifiedNativeAd> nativeAds;
    private OnCallActionListener listener;

    public CallLogAdapter(Context context, List<CallRecord> records) {
        this.context = context;
        this.records = records;
        this.selectedRecords = new ArrayList<>();
        NativeAdHolder nativeAdHolder = NativeAdHolder.getInstance();
        nativeAds = nativeAdHolder.getAds();
    }

    /**
     * Extends CallViewHolder because ad rows also show a call record: onBindViewHolder fills the
     * call fields on every holder, so item_call_ads must contain the same view ids as item_call.
     */
    class AdViewHolder extends CallViewHolder {
        UnifiedNativeAdView adView;
        AdViewHolder(View view) {
            super(view);
            adView = (UnifiedNativeAdView) view.findViewById(R.id.ad_view);
        }
    }

    class CallViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, phoneText, dateText, durationText, noteText;
        ImageView callTypeIcon;
        View moreButton;
        View callItemView;
        CircleImageView profileImage;
        ImageView peopleIcon;
        RelativeLayout iconBack, iconFront, iconContainer;

        CallViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.text_people_name);
            phoneText = (TextView) view.findViewById(R.id.text_phone_number);
            dateText = (TextView) view.findViewById(R.id.text_call_at);
            durationText = (TextView) view.findViewById(R.id.text_duration);
            noteText = (TextView) view.findViewById(R.id.text_note);
            callTypeIcon = (ImageView) view.findViewById(R.id.ic_call_type);
            moreButton = view.findViewById(R.id.btn_more);
            callItemView = view.findViewById(R.id.item_call);
            profileImage = (CircleImageView) view.findViewById(R.id.ic_profile);
            peopleIcon = (ImageView) view.findViewById(R.id.ic_people);
            iconBack = (RelativeLayout) view.findViewById(R.id.icon_back);
            iconFront = (RelativeLayout) view.findViewById(R.id.icon_front);
            iconContainer = (RelativeLayout) view.findViewById(R.id.icon_container);
        }
    }

    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks the layout; ad rows get a holder that also
        // exposes the UnifiedNativeAdView.
        if (viewType == TYPE_AD) {
            View adView = LayoutInflater.from(context).inflate(R.layout.item_call_ads, parent, false);
            return new AdViewHolder(adView);
        } else {
            View callView = LayoutInflater.from(context).inflate(R.layout.item_call, parent, false);
            return new CallViewHolder(callView);
        }
    }

    // Every seventh row uses the layout with an ad slot
    @Override
    public int getItemViewType(int position) {
        // Position 0 is an ad row too: among positions 0 to 8, rows 0 and 7 use the ad layout and
        // the rest use the plain call layout.
        return (position % 7 == 0) ? TYPE_AD : TYPE_CALL;
    }

    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
        // An ad row shows both an ad and the record at its own position, so no record is skipped;
        // with no ads loaded the ad view is left as inflated. The ad is picked by position modulo
        // the ad count: with 3 ads, row 7 gets the ad at index 1 and row 14 the ad at index 2.
        if (getItemViewType(position) == TYPE_AD && !nativeAds.isEmpty()) {
            UnifiedNativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            bindNativeAd(nativeAd, ((AdViewHolder) holder).adView);
        }

        // Shows only the hour and minute of the call, in 24-hour form.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        CallRecord record = records.get(position);
        // Contact photos are stored as URI strings keyed by phone number; no entry means the
        // tinted placeholder icon.
        String photoUri = AppUtils.getContactPhotoPrefs(context).getString(record.getPhoneNumber(), null);

        if (photoUri != null) {
            try {
                Bitmap profileBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                holder.profileImage.setImageBitmap(profileBitmap);
                // Clears any tint that a recycled placeholder row left on the image.
                holder.profileImage.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the photo fails to load for any reason, the placeholder is shown, tinted with
                // the record's colour.
                holder.profileImage.setColorFilter(record.getColor());
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.profileImage.setColorFilter(record.getColor());
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty covers both null and "", so unknown contacts show the number in the
        // name field as well.
        if (TextUtils.isEmpty(record.getPeopleName())) {
            holder.nameText.setText(record.getPhoneNumber());
        } else {
            holder.nameText.setText(record.getPeopleName());
        }

        holder.phoneText.setText(record.getPhoneNumber());
        holder.dateText.setText(format.format(new Date(record.getCallAt())));
        holder.durationText.setText("(" + AppUtils.formatDuration(record.getFileDuration()) + ")");

        if (TextUtils.isEmpty(record.getNote())) {
            holder.noteText.setVisibility(View.GONE);
        } else {
            holder.noteText.setText(record.getNote());
            holder.noteText.setVisibility(View.VISIBLE);
        }

        // Any type other than TYPE_INCOMING gets the outgoing-call icon.
        if (record.getType() == CallRecord.TYPE_INCOMING) {
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_received_black_24dp);
        } else {
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_made_black_24dp);
        }

        // Draws the selection state without animation, because rows are rebound on scroll.
        // Rotation and alpha are reset because a recycled view may still carry values from an
        // earlier flip animation.
        if (record.checked) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.callItemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.callItemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        setClickListeners(holder, position);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void setListener(OnCallActionListener listener) {
        this.listener = listener;
    }

    /**
     * These listeners are replaced on every bind and capture the position from that bind. Each one
     * does nothing while no OnCallActionListener is set, and a long press then returns false so it
     * is not consumed.
     */
    private void setClickListeners(final CallViewHolder holder, final int position) {
        // A tap on the icon always toggles selection, whether or not other records are selected.
        holder.iconContainer.setOnClickListener(v -> {
            if (listener != null) {
                toggleSelection(holder, position);
                listener.onItemClick(position);
            }
        });
        // While any record is selected, a row tap toggles this one; the record is opened only when
        // nothing is selected.
        holder.callItemView.setOnClickListener(v -> {
            if (listener != null) {
                if (getSelectedCount() > 0) {
                    toggleSelection(holder, position);
                    listener.onSelectionToggle(position);
                } else {
                    listener.onOpenItem(position);
                }
            }
        });
        holder.callItemView.setOnLongClickListener(v -> {
            if (listener != null) {
                toggleSelection(holder, position);
                listener.onSelectionToggle(position);
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
            return false;
        });
        holder.moreButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMoreClick(position);
            }
        });
    }

    /**
     * Animated form of the selection branch in onBindViewHolder. The target side is first made
     * visible at rotation 0 and full alpha, then flipCards runs with true when flipping to the
     * selected side and false when flipping back.
     */
    private void bindSelectionState(CallViewHolder holder, int position) {
        if (records.get(position).checked) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            CardFlipAnimator.flipCards(context, holder.iconBack, holder.iconFront, true);
            holder.callItemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
            holder.moreButton.setVisibility(View.GONE);
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            CardFlipAnimator.flipCards(context, holder.iconBack, holder.iconFront, false);
            holder.callItemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the record's checked flag and adds the record to or removes it from selectedRecords,
     * so getSelectedCount stays accurate. Only this holder is redrawn, with animation, and the
     * adapter is not notified. Removal uses List.remove(Object), which drops the first equal
     * element.
     */
    private void toggleSelection(CallViewHolder holder, int position) {
        CallRecord record = records.get(position);
        if (record.checked) {
            record.checked = false;
            selectedRecords.remove(record);
        } else {
            record.checked = true;
            selectedRecords.add(record);
        }
        bindSelectionState(holder, position);
    }

    private void resetRotation(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    /**
     * Callbacks from row gestures; every method receives the adapter position captured when the
     * row was last bound.
     */
    public interface OnCallActionListener {
        void onItemClick(int position);

        void onOpenItem(int position);

        void onMoreClick(int position);

        void onSelectionToggle(int position);
    }

    /**
     * Clears both the list and every checked flag but does not notify the adapter, so visible rows
     * keep their highlight until they are rebound.
     */
    public void clearSelection() {
        selectedRecords.clear();
        for (CallRecord record : records) {
            record.checked = false;
        }
    }

    /**
     * Replaces the contents of the adapter's own list with the given records; their checked flags
     * are not changed here.
     */
    public void setSelectedRecords(List<CallRecord> selectedRecords) {
        this.selectedRecords.clear();
        this.selectedRecords.addAll(selectedRecords);
    }

    /**
     * Returns the internal list itself, so callers see later selection changes, and anything they
     * change alters getSelectedCount and tap behaviour.
     */
    public List<CallRecord> getSelectedRecords() {
        return selectedRecords;
    }

    public int getSelectedCount() {
        return selectedRecords.size();
    }

    /**
     * Registers each asset view with the UnifiedNativeAdView, fills it, and calls setNativeAd
     * last, once every asset view is populated.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        NativeAd.Image icon = nativeAd.getIcon();
        // A missing icon is made invisible rather than gone, so it keeps its space in the layout.
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // With no getStarRating(), the rating is hidden and the advertiser view takes its place. The
        // advertiser view is made invisible rather than gone when getAdvertiser() is null.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }
}
