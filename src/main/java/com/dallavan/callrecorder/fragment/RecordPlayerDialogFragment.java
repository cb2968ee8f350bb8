/*
 * Plays back one stored call recording in a dialog. onCreate loads the CallRecord by the id
 * argument and prepares and starts a MediaPlayer before onCreateDialog runs, which reads the
 * player's duration and the record to fill the labels. progressUpdater reposts itself every 200 ms
 * while audio plays, moving the time label and the seek bar. Dragging the seek bar stops these
 * updates and seeks on release. The favourite toggle writes the record back to CallDatabase and
 * notifies the callback, while the lifecycle methods close the dialog under the app lock, pause
 * playback and release the player.
 */
package com.dallavan.callrecorder.fragment;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.view.ToastHelper;
import com.media.callrecorder.auto.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RecordPlayerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    /**
     * Runs progressUpdater on the main thread; every place that stops or restarts updates goes
     * through this handler.
     */
    private Handler handler = new Handler();
    private MediaPlayer player;
    private TextView durationText;
    private ImageView playButton;
    /**
     * Set only by newInstance, and called only when the database update reports changed rows.
     */
    private FavoriteListener callback;

    private CallRecord record;

    interface FavoriteListener{
        void onFavoriteChanged();
    }

    @Override
    public void onPause() {
        if (AppUtils.getDefaultPrefs(getActivity()).getBoolean("enable_app_lock", false)){
           dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing here also stops the updater and resets the icon, so the dialog shows the paused
        // state when it is back in front.
        if (player != null && player.isPlaying()){
            player.pause();
            playButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            handler.removeCallbacks(progressUpdater);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_play_record, null);
        TextView durationView = contentView.findViewById(R.id.text_duration);
        TextView peopleNameView = contentView.findViewById(R.id.text_people_name);
        TextView callAtView = contentView.findViewById(R.id.text_call_at);
        ImageView favButton = contentView.findViewById(R.id.btn_fav);

        durationText = contentView.findViewById(R.id.text_current_duration);
        seekBar = contentView.findViewById(R.id.seek_bar_duration);
        playButton = contentView.findViewById(R.id.btn_play_pause);

        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Calls with no saved name show the number instead.
        if (TextUtils.isEmpty(record.getPeopleName())) {
            peopleNameView.setText(record.getPhoneNumber());
        } else {
            peopleNameView.setText(record.getPeopleName());
        }
        callAtView.setText(format.format(record.getCallAt()));
        // The player was prepared in onCreate, so its duration is already known here.
        durationView.setText(AppUtils.formatDuration(player.getDuration()));

        if (record.isFav()) {
            favButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else {
            favButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }

        favButton.setOnClickListener(v -> {
            // The flag is flipped on the record first; the icon and toast then follow the new
            // value.
            record.setFav(!record.isFav());
            if (record.isFav()) {
                favButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                ToastHelper.show(getActivity(), R.string.action_add_to_favorites_list, Toast.LENGTH_SHORT);
            } else {
                favButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                ToastHelper.show(getActivity(), R.string.action_remove_favorites_list, Toast.LENGTH_SHORT);
            }
            // The callback fires only when the update changed at least one row.
            if (CallDatabase.getInstance(getActivity()).updateCall(record) > 0 && callback != null){
                callback.onFavoriteChanged();
            }

        });

        playButton.setOnClickListener(v -> {
            // Each toggle pairs the player call with starting or stopping progressUpdater, so that
            // only one update loop runs.
            if (player.isPlaying()){
                playButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                player.pause();
                handler.removeCallbacks(progressUpdater);
            } else {
                playButton.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                player.start();
                handler.post(progressUpdater);
            }
        });

        seekBar.setOnSeekBarChangeListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater so it does not move the thumb while the user drags it.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing before posting keeps a single update loop running.
        handler.removeCallbacks(progressUpdater);
        int totalDuration = player.getDuration();
        // The seek bar progress is mapped onto the total duration through AppUtils.scaleByPercent,
        // and the time label is set at once rather than on the next tick.
        int currentDuration = AppUtils.scaleByPercent(this.seekBar.getProgress(), totalDuration);
        durationText.setText(AppUtils.formatDuration(currentDuration));
        player.seekTo(currentDuration);
        handler.post(progressUpdater);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        handler = null;

        // The queued update is removed before the player is released and the fields are cleared.
        player.release();
        player = null;
        super.onDestroy();
    }

    /**
     * The id travels in the arguments; the callback is held only as a field.
     */
    public static RecordPlayerDialogFragment newInstance(int id, FavoriteListener callback) {
        RecordPlayerDialogFragment fragment = new RecordPlayerDialogFragment();
        fragment.callback = callback;
        Bundle extra = new Bundle();
        extra.putInt("extra_call_id", id);
        fragment.setArguments(extra);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getArguments().getInt("extra_call_id");
        record = CallDatabase.getInstance(getActivity()).getCallById(id);

        player = new MediaPlayer();
        // At the end of playback, the updater is stopped and the play icon restored.
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressUpdater);
            playButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
        });

        // Playback starts as soon as the file is prepared. A read failure shows a toast and closes
        // the dialog.
        try {
            player.setDataSource(record.getFilePath());
            player.prepare();
            player.start();
            handler.post(progressUpdater);
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
            // No dialog is made for a player that could not be prepared.
            setShowsDialog(false);
            dismiss();
        }

    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while playing, so a pause or the end of the file ends the
            // loop.
            if (RecordPlayerDialogFragment.this.player.isPlaying()){
                long totalDuration = RecordPlayerDialogFragment.this.player.getDuration();
                long currentDuration = RecordPlayerDialogFragment.this.player.getCurrentPosition();
                RecordPlayerDialogFragment.this.durationText.setText(AppUtils.formatDuration(currentDuration));
                // The bar is driven as a percentage of the total, through
                // AppUtils.percentOfDuration.
                int percent = AppUtils.percentOfDuration(currentDuration, totalDuration);
                RecordPlayerDialogFragment.this.seekBar.setProgress(percent);
                handler.postDelayed(this, 200);
            }
        }
    };
}
