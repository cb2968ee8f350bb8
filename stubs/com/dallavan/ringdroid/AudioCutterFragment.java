/*
 * A small working replacement for the maker's audio-editing library (its cutter screen), which
 * can't be had here. It shows the file's name and length, a start and an end on two seek bars, and
 * a save button that writes that part to a new file beside the original (see AudioCutter).
 */
package com.dallavan.ringdroid;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class AudioCutterFragment extends Fragment {

    public interface OnCutListener {
        void onCutFinished(String cutFilePath);
    }

    private String path;
    private OnCutListener listener;
    private SeekBar startBar;
    private SeekBar endBar;

    public static AudioCutterFragment newInstance(String path, OnCutListener listener) {
        AudioCutterFragment fragment = new AudioCutterFragment();
        fragment.path = path;
        fragment.listener = listener;
        return fragment;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        int duration = Integer.parseInt(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            retriever.release();
        } catch (IOException ignored) {
        }

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(requireContext());
        title.setText(new File(path).getName() + "  " + formatTime(duration));
        layout.addView(title);
        startBar = addBar(layout, "start", "Start", duration, 0);
        endBar = addBar(layout, "end", "End", duration, duration);
        Button save = new Button(requireContext());
        save.setTag("save");
        save.setText("Save");
        save.setOnClickListener(v -> save());
        layout.addView(save);
        return layout;
    }

    private SeekBar addBar(LinearLayout layout, String tag, String label, int max, int progress) {
        TextView time = new TextView(requireContext());
        time.setTag(tag + "_time");
        SeekBar bar = new SeekBar(requireContext());
        bar.setTag(tag);
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                time.setText(label + " " + formatTime(value));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.setProgress(progress);
        time.setText(label + " " + formatTime(progress));
        layout.addView(time);
        layout.addView(bar);
        return bar;
    }

    private void save() {
        long start = startBar.getProgress();
        long end = endBar.getProgress();
        if (end <= start) {
            Toast.makeText(requireContext(), "The end must come after the start", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String cutPath = AudioCutter.newPath(path);
            AudioCutter.cut(path, cutPath, start * 1000, end * 1000);
            listener.onCutFinished(cutPath);
            getParentFragmentManager().popBackStack();
        } catch (IOException e) {
            Toast.makeText(requireContext(), "Could not cut the file", Toast.LENGTH_SHORT).show();
        }
    }

    private static String formatTime(long ms) {
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }
}
