/*
 * A small working replacement for the maker's audio-editing library (its cutting part), which
 * can't be had here. It cuts a wav by whole PCM frames, an mp3 by whole MPEG audio frames, and an
 * m4a or 3gpp by copying its samples with MediaExtractor and MediaMuxer.
 */
package com.dallavan.ringdroid;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

class AudioCutter {

    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // MPEG 1 layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // MPEG 1 layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // MPEG 1 layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // MPEG 2/2.5 layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};          // MPEG 2/2.5 layer II, III
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /** The first free "name_cutN.ext" beside the original. */
    static String newPath(String path) {
        int dot = path.lastIndexOf('.');
        String base = path.substring(0, dot);
        String ext = path.substring(dot);
        int n = 1;
        while (new File(base + "_cut" + n + ext).exists()) n++;
        return base + "_cut" + n + ext;
    }

    /** Writes the part of in between startUs and endUs to out, in the format of in's extension. */
    static void cut(String in, String out, long startUs, long endUs) throws IOException {
        String ext = in.substring(in.lastIndexOf('.')).toLowerCase(Locale.US);
        if (ext.equals(".wav")) {
            cutWav(in, out, startUs, endUs);
        } else if (ext.equals(".mp3")) {
            cutMp3(in, out, startUs, endUs);
        } else {
            cutMedia(in, out, startUs, endUs, ext.startsWith(".3g")
                    ? MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
    }

    /** Copies the PCM frames in [start, end) and writes a header with the original fmt chunk. */
    private static void cutWav(String in, String out, long startUs, long endUs) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(in, "r")) {
            f.seek(12);
            byte[] fmt = null;
            long dataSize;
            while (true) {
                byte[] id = new byte[4];
                f.readFully(id);
                long size = readLe(f, 4);
                String name = new String(id, "US-ASCII");
                if (name.equals("data")) {
                    dataSize = size;
                    break;
                } else if (name.equals("fmt ")) {
                    fmt = new byte[(int) size];
                    f.readFully(fmt);
                } else {
                    f.seek(f.getFilePointer() + size + (size & 1));
                }
            }
            long rate = le(fmt, 4, 4);
            int blockAlign = (int) le(fmt, 12, 2);
            long frames = dataSize / blockAlign;
            long first = Math.min(startUs * rate / 1000000, frames);
            long last = Math.min(endUs * rate / 1000000, frames);
            long length = (last - first) * blockAlign;
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                os.write("RIFF".getBytes("US-ASCII"));
                writeLe(os, 4 + 8 + fmt.length + 8 + length + (length & 1), 4);
                os.write("WAVEfmt ".getBytes("US-ASCII"));
                writeLe(os, fmt.length, 4);
                os.write(fmt);
                os.write("data".getBytes("US-ASCII"));
                writeLe(os, length, 4);
                copy(f, f.getFilePointer() + first * blockAlign, length, os);
                if ((length & 1) != 0) os.write(0);
            }
        }
    }

    /** Keeps the MPEG audio frames whose start time falls in [start, end); an ID3v2 tag is skipped. */
    private static void cutMp3(String in, String out, long startUs, long endUs) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(in, "r")) {
            byte[] h = new byte[10];
            long pos = 0;
            f.readFully(h);
            if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                pos = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f))
                        + ((h[5] & 0x10) != 0 ? 10 : 0);
            }
            long samples = 0;
            long from = -1;
            long to = -1;
            long fileLength = f.length();
            while (pos + 4 <= fileLength) {
                f.seek(pos);
                f.readFully(h, 0, 4);
                int b1 = h[1] & 0xff;
                int b2 = h[2] & 0xff;
                int version = (b1 >> 3) & 3;    // 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1
                int layer = 4 - ((b1 >> 1) & 3);
                int bitrateIndex = b2 >> 4;
                int rateIndex = (b2 >> 2) & 3;
                if ((h[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer == 4
                        || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break;
                int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int bitrate = BITRATES[version == 3 ? layer - 1 : layer == 1 ? 3 : 4][bitrateIndex] * 1000;
                int padding = (b2 >> 1) & 1;
                int frameSamples = layer == 1 ? 384 : layer == 3 && version != 3 ? 576 : 1152;
                int frameLength = layer == 1 ? (12 * bitrate / rate + padding) * 4
                        : frameSamples / 8 * bitrate / rate + padding;
                long timeUs = samples * 1000000 / rate;
                if (timeUs >= startUs && timeUs < endUs) {
                    if (from < 0) from = pos;
                    to = pos + frameLength;
                }
                samples += frameSamples;
                pos += frameLength;
            }
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                if (from >= 0) copy(f, from, Math.min(to, fileLength) - from, os);
            }
        }
    }

    /** Copies the samples in [start, end) of the first track, with times moved to begin at 0. */
    private static void cutMedia(String in, String out, long startUs, long endUs, int outputFormat)
            throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(in);
        extractor.selectTrack(0);
        MediaFormat format = extractor.getTrackFormat(0);
        MediaMuxer muxer = new MediaMuxer(out, outputFormat);
        int track = muxer.addTrack(format);
        muxer.start();
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() < endUs) {
            long time = extractor.getSampleTime();
            if (time >= startUs) {
                info.set(0, size, time - startUs, (extractor.getSampleFlags()
                        & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(track, buffer, info);
            }
            extractor.advance();
        }
        muxer.stop();
        muxer.release();
        extractor.release();
    }

    private static void copy(RandomAccessFile f, long from, long length, OutputStream os) throws IOException {
        f.seek(from);
        byte[] buffer = new byte[64 * 1024];
        while (length > 0) {
            int n = f.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) break;
            os.write(buffer, 0, n);
            length -= n;
        }
    }

    private static long readLe(RandomAccessFile f, int bytes) throws IOException {
        byte[] b = new byte[bytes];
        f.readFully(b);
        return le(b, 0, bytes);
    }

    private static long le(byte[] b, int offset, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) value = value << 8 | (b[offset + i] & 0xff);
        return value;
    }

    private static void writeLe(OutputStream os, long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) os.write((int) (value >> (8 * i)));
    }
}
