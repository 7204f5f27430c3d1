package games.crowbot.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import java.util.function.Predicate;

/**
 * Captures 16-bit little-endian mono PCM with AudioRecord on a worker thread and hands it out in
 * blocks of at most 2048 samples. Only one block is outstanding: the next one is read after the
 * previous one is acknowledged, and capture closes after 1000 ms without that acknowledgement.
 * Call every method on the main handler's thread. Every Listener callback is posted to it, so none
 * runs before start() has returned.
 */
final class NativeAmbientAudio {
    enum StartStatus { STARTED, NOT_ALLOWED, BUSY, UNAVAILABLE }

    interface Listener {
        void started(SpeechOperation op, long epoch, Format format, long anchorWallMs);
        void block(SpeechOperation op, Block block);
        /**
         * Called exactly once per started epoch. released is true only when the AudioRecord was
         * stopped and released without error.
         */
        void closed(SpeechOperation op, long epoch, String reason, boolean released);
    }

    static final class Format {
        final int sampleRate;
        final int channels;
        final String audioSource;
        final int recorderBytes;

        Format(int sampleRate, int channels, String audioSource, int recorderBytes) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.audioSource = audioSource;
            this.recorderBytes = recorderBytes;
        }
    }

    static final class Start {
        final StartStatus status;
        /** Positive when started, otherwise 0. */
        final long epoch;

        Start(StartStatus status, long epoch) {
            this.status = status;
            this.epoch = epoch;
        }
    }

    /**
     * Sequences start at 1 and firstSample at 0 in each epoch. The read offsets are microseconds
     * of the monotonic clock since the capture anchor, observed around the read that filled it.
     */
    static final class Block {
        final long epoch;
        final Format format;
        final long anchorWallMs;
        final long sequence;
        final long firstSample;
        final int samples;
        final String pcm16leBase64;
        final long readStartedOffsetUs;
        final long readCompletedOffsetUs;

        Block(long epoch, Format format, long anchorWallMs, long sequence, long firstSample,
                int samples, String pcm16leBase64, long readStartedOffsetUs,
                long readCompletedOffsetUs) {
            this.epoch = epoch;
            this.format = format;
            this.anchorWallMs = anchorWallMs;
            this.sequence = sequence;
            this.firstSample = firstSample;
            this.samples = samples;
            this.pcm16leBase64 = pcm16leBase64;
            this.readStartedOffsetUs = readStartedOffsetUs;
            this.readCompletedOffsetUs = readCompletedOffsetUs;
        }
    }

    private static final int SAMPLE_RATE = 16_000;
    private static final int MAX_BLOCK_SAMPLES = 2048;
    private static final long ACK_TIMEOUT_MS = 1000;
    private static final String ACK_TIMEOUT = "ack-timeout";
    private static final String NOT_ALLOWED = "not-allowed";
    private static final String CAPTURE_FAILED = "capture-unavailable";
    private static final String DRIVER_CLOSED = "cancelled";

    private final Context context;
    private final Handler main;
    private final Predicate<SpeechOperation> gate;
    /** The capture from start until its closed callback has run. */
    private Capture current;
    private long epochs;
    private boolean closed;

    /**
     * The gate is asked on the main thread before starting and before each block is handed out;
     * once it answers false the capture closes as not-allowed.
     */
    NativeAmbientAudio(Context context, Handler main, Predicate<SpeechOperation> gate) {
        this.context = context;
        this.main = main;
        this.gate = gate;
    }

    /**
     * granted is the caller's word that RECORD_AUDIO was granted for this operation; without it
     * nothing is opened. A capture that has not yet reported closed makes the next start BUSY.
     */
    Start start(SpeechOperation op, boolean granted, Listener listener) {
        if (!granted || closed || !gate.test(op)) {
            return new Start(StartStatus.NOT_ALLOWED, 0);
        }
        if (current != null) {
            return new Start(StartStatus.BUSY, 0);
        }
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            return new Start(StartStatus.UNAVAILABLE, 0);
        }
        // Two seconds of audio, so a block acknowledged just before the timeout loses nothing.
        int bytes = Math.max(minimum, SAMPLE_RATE * 2 * 2);
        boolean unprocessed = unprocessedSupported();
        AudioRecord record = unprocessed ? open(MediaRecorder.AudioSource.UNPROCESSED, bytes) : null;
        if (record == null) {
            unprocessed = false;
            record = open(MediaRecorder.AudioSource.VOICE_RECOGNITION, bytes);
        }
        if (record == null) {
            return new Start(StartStatus.UNAVAILABLE, 0);
        }
        Format format = new Format(SAMPLE_RATE, 1,
            unprocessed ? "unprocessed" : "voice_recognition", bytes);
        Capture capture = new Capture(op, epochs + 1, listener, record, format);
        current = capture;
        // Posted before the worker exists, so it runs before any block.
        main.post(() -> {
            if (current == capture && !capture.ended()) {
                listener.started(op, capture.epoch, format, capture.anchorWallMs);
            }
        });
        Thread worker = new Thread(capture, "CrowBot-ambient-audio");
        worker.setDaemon(true);
        try {
            worker.start();
        } catch (RuntimeException | OutOfMemoryError failure) {
            current = null;
            release(record);
            return new Start(StartStatus.UNAVAILABLE, 0);
        }
        epochs = capture.epoch;
        return new Start(StartStatus.STARTED, capture.epoch);
    }

    /** Releases the next read when sequence is the outstanding block of this epoch. */
    void ack(SpeechOperation op, long epoch, long sequence) {
        Capture capture = current;
        if (capture == null || capture.op != op || capture.epoch != epoch
                || capture.outstanding == 0 || capture.outstanding != sequence) {
            return;
        }
        capture.outstanding = 0;
        main.removeCallbacks(capture.ackTimeout);
        capture.allowRead();
    }

    /** The first reason given is the one reported by closed. */
    void stop(SpeechOperation op, long epoch, String reason) {
        Capture capture = current;
        if (capture != null && capture.op == op && capture.epoch == epoch) {
            finish(capture, reason);
        }
    }

    void close() {
        closed = true;
        if (current != null) {
            finish(current, DRIVER_CLOSED);
        }
    }

    private void deliver(Capture capture, Block block) {
        if (current != capture || capture.ended()) {
            return;
        }
        if (!gate.test(capture.op)) {
            finish(capture, NOT_ALLOWED);
            return;
        }
        capture.outstanding = block.sequence;
        main.postDelayed(capture.ackTimeout, ACK_TIMEOUT_MS);
        capture.listener.block(capture.op, block);
    }

    private void finish(Capture capture, String reason) {
        main.removeCallbacks(capture.ackTimeout);
        capture.outstanding = 0;
        capture.end(reason);
    }

    private boolean unprocessedSupported() {
        try {
            AudioManager audio = context.getSystemService(AudioManager.class);
            return audio != null && "true".equals(
                audio.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Returns a recording AudioRecord, or null after releasing whatever was opened. */
    private static AudioRecord open(int source, int bytes) {
        AudioRecord record = null;
        try {
            record = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bytes);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    return record;
                }
            }
        } catch (RuntimeException ignored) {
            // Released below.
        }
        if (record != null) {
            release(record);
        }
        return null;
    }

    private static boolean release(AudioRecord record) {
        boolean released;
        try {
            record.stop();
            released = record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
        } catch (RuntimeException failure) {
            released = false;
        }
        try {
            record.release();
            return released && record.getState() == AudioRecord.STATE_UNINITIALIZED;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    private static String encode(short[] samples, int count) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private final class Capture implements Runnable {
        final SpeechOperation op;
        final long epoch;
        final Listener listener;
        final AudioRecord record;
        final Format format;
        final long anchorWallMs = System.currentTimeMillis();
        final long anchorNanos = SystemClock.elapsedRealtimeNanos();
        final Runnable ackTimeout = () -> finish(this, ACK_TIMEOUT);
        /** Main thread only: the handed-out block awaiting its ack, or 0. */
        long outstanding;
        /** Guarded by this. */
        private String reason;
        private boolean readAllowed = true;

        Capture(SpeechOperation op, long epoch, Listener listener, AudioRecord record,
                Format format) {
            this.op = op;
            this.epoch = epoch;
            this.listener = listener;
            this.record = record;
            this.format = format;
        }

        synchronized void end(String why) {
            if (reason == null) {
                reason = why;
            }
            notifyAll();
        }

        synchronized boolean ended() {
            return reason != null;
        }

        synchronized void allowRead() {
            readAllowed = true;
            notifyAll();
        }

        private synchronized boolean awaitRead() throws InterruptedException {
            while (reason == null && !readAllowed) {
                wait();
            }
            readAllowed = false;
            return reason == null;
        }

        @Override public void run() {
            short[] samples = new short[MAX_BLOCK_SAMPLES];
            long sequence = 0;
            long first = 0;
            try {
                while (awaitRead()) {
                    long started = SystemClock.elapsedRealtimeNanos();
                    int count = record.read(samples, 0, samples.length, AudioRecord.READ_BLOCKING);
                    long completed = SystemClock.elapsedRealtimeNanos();
                    if (count <= 0 || count > samples.length) {
                        end(CAPTURE_FAILED);
                        break;
                    }
                    Block block = new Block(epoch, format, anchorWallMs, ++sequence, first, count,
                        encode(samples, count), (started - anchorNanos) / 1000,
                        (completed - anchorNanos) / 1000);
                    first += count;
                    main.post(() -> deliver(this, block));
                }
            } catch (InterruptedException | RuntimeException failure) {
                end(CAPTURE_FAILED);
            }
            boolean released = release(record);
            String why;
            synchronized (this) {
                why = reason;
            }
            main.post(() -> {
                if (current == this) {
                    current = null;
                }
                listener.closed(op, epoch, why, released);
            });
        }
    }
}
