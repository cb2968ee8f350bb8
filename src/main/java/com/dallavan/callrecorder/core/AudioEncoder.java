/*
 * Encodes raw 16-bit PCM read from an AudioRecord into AAC-LC and writes it to an MPEG-4 file
 * through a MediaMuxer. Callers set the output path, call prepare to create and start the codec
 * and muxer, run encodeAudio until the shared RecordingHandler.isRecording flag goes false, then
 * call stop to release both. encodeAudio alternates between filling codec input buffers and
 * draining its output, keeping running byte and timestamp counters in fields. The muxer track is
 * added and started only when the codec first reports its output format, so no sample can be
 * written before that.
 */
package com.dallavan.callrecorder.core;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.dallavan.callrecorder.service.RecordingHandler;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AudioEncoder {
    private static final String TAG = "AudioRecorderEncoder";
    private static final String MIME_AAC = "audio/mp4a-latm";
    private static final String MIME_3GPP = "audio/3gpp";
    /**
     * Each dequeue waits at most 5000 microseconds, i.e. 5 ms, before giving up with -1.
     */
    private static final int TIMEOUT_US = 5000;

    private String outputPath;
    private MediaCodec codec;
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaMuxer muxer;

    private int trackIndex;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Total PCM bytes fed since prepare; presentationTimeUs is derived from it.
     */
    private int totalBytes;
    private double presentationTimeUs;

    private int bitrate;
    private int sampleRate;
    private int channelCount;

    public AudioEncoder(int bitrate, int samplingRate, int channelCount) {
        this.bitrate = bitrate;
        this.sampleRate = samplingRate;
        this.channelCount = channelCount;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void stop() {
        Log.d(TAG, "Stopping AudioRecorderEncoder");
        codec.stop();
        codec.release();

        try {
            // Throws when the recording ended before the encoder gave its format: the muxer never started.
            muxer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        muxer.release();

        // With both cleared, prepare must run again before the next encodeAudio.
        codec = null;
        muxer = null;
    }

    /**
     * Builds an AAC-LC format from the constructor values, creates and starts the encoder, caches
     * its buffer arrays and opens the muxer; throws if setOutputPath was not called first. The
     * counters are reset so each new file starts at time zero.
     */
    public void prepare() throws Exception {
        if (outputPath == null) {
            throw new IllegalStateException("The output path must be set first!");
        }

        format = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        codec = MediaCodec.createEncoderByType(MIME_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        bufferInfo = new MediaCodec.BufferInfo();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        totalBytes = 0;
        presentationTimeUs = 0;

        if (format == null) {
            throw new NullPointerException("MediaFormat must be not null");
        }
    }

    public void encodeAudio(AudioRecord audioRecord, int bufferSize) {
        Log.d(TAG, "Starting encoding of audio record");
        // Room for two bufferSize chunks; each read is also capped at the input buffer's limit,
        // which clear() has just set to its capacity.
        byte[] data = new byte[bufferSize * 2];
        boolean hasMoreData = true;

        while (RecordingHandler.isRecording) {
            int inputbufferId = 0;
            int totalRead = 0;

            // Feed data into the codec
            while ((inputbufferId != -1) && hasMoreData && totalRead <= bufferSize * 50) {
                inputbufferId = codec.dequeueInputBuffer(TIMEOUT_US);

                if (inputbufferId >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputbufferId];
                    ((Buffer) inputBuffer).clear();

                    int read = audioRecord.read(data, 0, Math.min(inputBuffer.limit(), data.length));

                    short maxVal = 0;
                    for (int j = 0; j < read / 2; j++) {
                        int i2 = j * 2;
                        short s2 = toShort(data[i2], data[i2 + 1]);
                        if (s2 > maxVal) {
                            maxVal = s2;
                        }
                    }

                    // A negative count is an AudioRecord error code: an empty buffer is queued,
                    // and clearing the shared flag ends the outer loop after this round's drain.
                    if (read < 0) {
                        codec.queueInputBuffer(inputbufferId, 0, 0, (long) presentationTimeUs, 0);
                        RecordingHandler.isRecording = false;
                        hasMoreData = false;
                    } else {
                        totalBytes += read;
                        totalRead += read;
                        inputBuffer.put(data, 0, read);
                        codec.queueInputBuffer(inputbufferId, 0, read, (long) presentationTimeUs, 0);
                        // Timestamp for the next buffer, from frames sent so far: mono at 44100 Hz
                        // after 88200 bytes gives 88200 / 2 = 44100 frames, so 1000000 * 44100 /
                        // 44100 = 1000000 us. Each buffer is queued with the value computed before
                        // it, the time of its first sample.
                        presentationTimeUs = 1000000L * (totalBytes / (2 * channelCount)) / sampleRate;
                    }
                }
            }

            int outputbufferId = 0;
            // Drains until the codec has no output ready (-1); other negative codes, such as a
            // buffers-changed notice, are passed over and the loop asks again.
            while (outputbufferId != -1) {
                outputbufferId = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (outputbufferId >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputbufferId];
                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                    // Codec config data is not written as a sample; the muxer receives it through
                    // the output format given to addTrack.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                        codec.releaseOutputBuffer(outputbufferId, false);
                    } else {
                        muxer.writeSampleData(trackIndex, outputBuffers[outputbufferId], bufferInfo);
                        codec.releaseOutputBuffer(outputbufferId, false);
                    }
                } else if (outputbufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Arrives before the first encoded frame; adding the track and starting the
                    // muxer here sets trackIndex and lets writeSampleData run.
                    format = codec.getOutputFormat();
                    trackIndex = muxer.addTrack(format);
                    muxer.start();
                }
            }
        }
        Log.d(TAG, "Finished encoding of AudioRecord");
    }

    // Combines two bytes into a 16-bit sample, low byte first
    private short toShort(byte left, byte right) {
        return (short) (left | (right << 8));
    }
}
