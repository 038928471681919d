/*
 * Builds the waveform of a recording on a background thread and hands it to PlayerFragment, whose
 * progress bar is shown before the work and hidden after it. doInBackground reads the first bytes
 * and picks either the direct WAV reader or the MediaCodec decoder. Both feed the loudest channel
 * of each frame into one Peaks accumulator, whose stretch size is fixed up front from the frame
 * count or the duration. Peaks.toArray then closes the last stretch and folds any surplus down to
 * sampleCount values. Cancelling stops either reader between buffers and leaves the waveform view
 * untouched.
 */
package com.ls.iris.apps.recorder.ui;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.view.View;

import com.ls.iris.common.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads the amplitudes of a local recording for the waveform: the loudest sample of each of at
 * most sampleCount equal stretches of the recording, from 0 (silence) to 1 (full scale). A WAV
 * file is read directly (its PCM follows the 44-byte header); anything else is decoded to PCM
 * with MediaExtractor and MediaCodec. A file that cannot be read or decoded gives no amplitudes.
 */
final class WaveformTask extends AsyncTask<File, Void, float[]> {

    private static final String TAG = Logger.makeTag(WaveformTask.class);

    private static final int WAV_HEADER_SIZE = 44;
    /**
     * Microseconds, as MediaCodec's dequeue calls take them: each wait for an input or an output
     * buffer lasts up to 10 ms.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;
    /**
     * Rounds of the decoding loop without any progress before the decoder is given up (about two
     * seconds).
     */
    private static final int MAX_IDLE_ROUNDS = 200;

    private final PlayerFragment fragment;
    private final int sampleCount;
    /**
     * The recording's length as the library knows it, used to size the stretches when the file
     * does not tell.
     */
    private final long durationMillis;

    WaveformTask(PlayerFragment fragment, int sampleCount) {
        this.fragment = fragment;
        // At least 1, so the rounding-up divisions and the folding in toArray never divide by
        // zero. The duration is read once, when the task is built, so the background thread does
        // not touch the fragment's field.
        this.sampleCount = Math.max(1, sampleCount);
        this.durationMillis = fragment.duration;
    }

    @Override
    protected void onPreExecute() {
        fragment.loadingProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected float[] doInBackground(File... files) {
        // Only the first file passed to execute is used.
        File file = files[0];
        Peaks peaks;
        try {
            byte[] header = readHeader(file);
            // A short or non-PCM header sends the file to the decoder instead of failing.
            peaks = isPcmWav(header) ? readWav(file, header) : decode(file);
        } catch (IOException | RuntimeException e) {
            Logger.d(TAG, "No waveform for " + file + ": " + e);
            // The empty array still reaches onPostExecute, so the bar is hidden and the view gets
            // no amplitudes.
            return new float[0];
        }
        return peaks.toArray(sampleCount);
    }

    @Override
    protected void onPostExecute(float[] amplitudes) {
        fragment.loadingProgressBar.setVisibility(View.INVISIBLE);
        fragment.waveformView.setAmplitudes(amplitudes);
        fragment.waveformView.invalidate();
    }

    @Override
    protected void onCancelled(float[] amplitudes) {
        // When the task is cancelled this runs in place of onPostExecute, so only the bar is
        // hidden.
        fragment.loadingProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The first 44 bytes, fewer for a shorter file.
     */
    private static byte[] readHeader(File file) throws IOException {
        byte[] header = new byte[WAV_HEADER_SIZE];
        InputStream in = new FileInputStream(file);
        try {
            // readFully returns how many bytes it got, and copyOf trims the array to that. A file
            // under 44 bytes therefore gives a shorter array, which isPcmWav rejects by its length
            // check.
            return Arrays.copyOf(header, readFully(in, header));
        } finally {
            in.close();
        }
    }

    /**
     * RIFF/WAVE with integer PCM (format 1) of 8 to 32 bits; the header gives the channels (at 22)
     * and the bits per sample (at 34). Other WAV encodings go to the decoder.
     */
    private static boolean isPcmWav(byte[] h) {
        // Requiring at least one channel and 8 to 32 bits keeps frameSize in readWav above zero,
        // with 1 to 4 bytes per sample.
        return h.length == WAV_HEADER_SIZE
                && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E'
                && littleEndianShort(h, 20) == 1
                && littleEndianShort(h, 22) >= 1
                && littleEndianShort(h, 34) >= 8 && littleEndianShort(h, 34) <= 32;
    }

    /**
     * The samples follow the 44-byte header.
     */
    private Peaks readWav(File file, byte[] header) throws IOException {
        int channels = littleEndianShort(header, 22);
        int bytesPerSample = littleEndianShort(header, 34) / 8;
        int frameSize = channels * bytesPerSample;
        // Trailing bytes that do not make a whole frame are not counted. Example: 16-bit stereo
        // gives frameSize 4; 400000 data bytes give 100000 frames; with sampleCount 300,
        // framesPerPeak is (100000+299)/300 = 334, which yields 300 values.
        long frames = (file.length() - WAV_HEADER_SIZE) / frameSize;
        Peaks peaks = new Peaks(Math.max(1, (frames + sampleCount - 1) / sampleCount));

        // A new stream, so the header is read again just to skip it.
        InputStream in = new BufferedInputStream(new FileInputStream(file), 1 << 16);
        try {
            // A file shorter than the header gives no peaks.
            if (readFully(in, new byte[WAV_HEADER_SIZE]) < WAV_HEADER_SIZE) {
                return peaks;
            }
            // The buffer holds exactly 4096 frames. After each shift fewer than frameSize bytes
            // remain, so the next read always has room.
            byte[] buffer = new byte[frameSize * 4096];
            int filled = 0;
            int read;
            // Cancellation is checked after each read, so the reader stops within one buffer of
            // it.
            while ((read = in.read(buffer, filled, buffer.length - filled)) > 0 && !isCancelled()) {
                filled += read;
                // whole is the number of bytes up to the last complete frame. For example, with
                // frameSize 4 and filled 10, whole is 8 and 2 bytes are kept.
                int whole = filled - filled % frameSize;
                for (int offset = 0; offset < whole; offset += frameSize) {
                    float frame = 0;
                    for (int c = 0; c < channels; c++) {
                        frame = Math.max(frame, Math.abs(pcmSample(buffer, offset + c * bytesPerSample, bytesPerSample)));
                    }
                    peaks.add(frame);
                }
                // The partial frame moves to the front so that the next read completes it.
                System.arraycopy(buffer, whole, buffer, 0, filled - whole);
                filled -= whole;
            }
            return peaks;
        } finally {
            in.close();
        }
    }

    /**
     * Little-endian: 8-bit samples are unsigned, wider ones signed; only their top 16 bits count.
     */
    private static float pcmSample(byte[] b, int offset, int bytesPerSample) {
        if (bytesPerSample == 1) {
            // Unsigned around 128: byte 0 gives -1, 128 gives 0 and 255 gives about 0.992.
            return ((b[offset] & 0xff) - 128) / 128f;
        }
        int top = offset + bytesPerSample - 1;
        // The top two bytes form a signed 16-bit value. For 24-bit samples at offset o these are
        // o+2 (high) and o+1, and the lowest byte is dropped; 0x8000 gives -1.
        return (short) ((b[top] << 8) | (b[top - 1] & 0xff)) / 32768f;
    }

    private Peaks decode(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            // The first track whose MIME type starts with audio/ is taken, and track >= 0 ends the
            // loop.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    format = f;
                }
            }
            // With no audio track the Peaks holds no values, so toArray returns an empty array.
            if (format == null) {
                return new Peaks(1);
            }
            extractor.selectTrack(track);

            // Fallbacks for missing keys: one channel, 44100 Hz and the library's duration.
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : durationMillis * 1000;
            // Example: 180000000 us at 44100 Hz gives 7938000 frames. With sampleCount 500 that
            // makes 15876 frames per peak, and a stream longer than expected is folded in toArray.
            long frames = durationUs * sampleRate / 1000000;
            Peaks peaks = new Peaks(Math.max(1, (frames + sampleCount - 1) / sampleCount));

            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            try {
                // If configure or start throws, release still runs in the finally block; stop is
                // reached only after the loop ends normally.
                codec.configure(format, null, null, 0);
                codec.start();
                decode(extractor, codec, channels, peaks);
                codec.stop();
            } finally {
                codec.release();
            }
            return peaks;
        } finally {
            extractor.release();
        }
    }

    /**
     * Feeds the samples in and reads 16-bit (or float) PCM out until the end of the stream, a
     * cancel, or a decoder that stops making progress.
     */
    private void decode(MediaExtractor extractor, MediaCodec codec, int channels, Peaks peaks) {
        // These arrays are indexed by the ids that the dequeue calls return; outputs is fetched
        // again on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] inputs = codec.getInputBuffers();
        ByteBuffer[] outputs = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Output is taken as 16-bit until an output format reports float PCM.
        boolean floatPcm = false;
        boolean inputDone = false;
        int idleRounds = 0;

        while (!isCancelled() && idleRounds < MAX_IDLE_ROUNDS) {
            boolean progress = false;
            // Once end of stream is queued, no more input is requested and the loop only drains
            // output.
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buffer = inputs[in];
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no more samples. An empty buffer
                    // carrying the end-of-stream flag tells the decoder to flush.
                    if (size < 0) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // getSampleTime can be -1, so the timestamp is held at 0 or above.
                        codec.queueInputBuffer(in, 0, size, Math.max(0, extractor.getSampleTime()), 0);
                        extractor.advance();
                    }
                    progress = true;
                }
            }

            int out = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (out >= 0) {
                ByteBuffer buffer = outputs[out];
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                // Position and limit mark the valid bytes, and slice starts a view at 0 in native
                // order, the order in which raw decoder output is laid out.
                addPcm(buffer.slice().order(ByteOrder.nativeOrder()), channels, floatPcm, peaks);
                // The buffer goes back to the codec before the end-of-stream check. The last
                // buffer's samples have already been added, so none are lost.
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
                progress = true;
            } else if (out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputs = codec.getOutputBuffers();
                progress = true;
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    // At least 1, so that frameSize in addPcm stays above zero.
                    channels = Math.max(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                }
                floatPcm = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        && format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT;
                progress = true;
            }
            // Any successful step resets the count. Only MAX_IDLE_ROUNDS rounds in a row with no
            // progress give up, and the peaks gathered so far are kept.
            idleRounds = progress ? 0 : idleRounds + 1;
        }
    }

    private static void addPcm(ByteBuffer pcm, int channels, boolean floatPcm, Peaks peaks) {
        int sampleSize = floatPcm ? 4 : 2;
        int frameSize = sampleSize * channels;
        // An incomplete trailing frame is ignored.
        while (pcm.remaining() >= frameSize) {
            float frame = 0;
            for (int c = 0; c < channels; c++) {
                float sample = floatPcm ? pcm.getFloat() : pcm.getShort() / 32768f;
                frame = Math.max(frame, Math.abs(sample));
            }
            // Float samples can exceed full scale, so they are capped at 1. A 16-bit sample
            // reaches at most 1 (-32768 / 32768).
            peaks.add(Math.min(1f, frame));
        }
    }

    private static int littleEndianShort(byte[] b, int offset) {
        // Unsigned: the bytes 0x10 0x27 give 10000.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8;
    }

    private static int readFully(InputStream in, byte[] b) throws IOException {
        int total = 0;
        int read;
        // Stops when the buffer is full or the stream ends.
        while (total < b.length && (read = in.read(b, total, b.length - total)) > 0) {
            total += read;
        }
        return total;
    }

    /**
     * The loudest frame of each stretch of framesPerPeak frames.
     */
    private static final class Peaks {
        /**
         * Callers pass at least 1.
         */
        private final long framesPerPeak;
        private float[] values = new float[256];
        private int count;
        /**
         * The frame count and the loudest value of the stretch still open.
         */
        private long framesInPeak;
        private float peak;

        Peaks(long framesPerPeak) {
            this.framesPerPeak = framesPerPeak;
        }

        void add(float frame) {
            peak = Math.max(peak, frame);
            // An equality test is enough because close resets the counter each time.
            if (++framesInPeak == framesPerPeak) {
                close();
            }
        }

        private void close() {
            if (count == values.length) {
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = peak;
            peak = 0;
            framesInPeak = 0;
        }

        /**
         * A longer file than expected is folded back into at most max values.
         */
        float[] toArray(int max) {
            // A partly filled last stretch still gives a value.
            if (framesInPeak > 0) {
                close();
            }
            // No folding is needed here; a count of 0 gives an empty array.
            if (count <= max) {
                return Arrays.copyOf(values, count);
            }
            float[] folded = new float[max];
            for (int i = 0; i < count; i++) {
                // Each value goes to slot i*max/count, so neighbouring values merge and the
                // loudest is kept. With count 5 and max 2, values 0 to 2 go to slot 0 and values 3
                // to 4 to slot 1; long keeps i*max from overflowing.
                int j = (int) ((long) i * max / count);
                folded[j] = Math.max(folded[j], values[i]);
            }
            return folded;
        }
    }
}
