/*
 * Drives NativeAmbientAudio under Robolectric with a fake microphone source and checks three
 * things: PCM blocks arrive one at a time, each read waits for the previous block's ack, and a
 * capture reports closed once whether it ends by a stop, an ack timeout or the gate turning false.
 * The fake source writes a known ramp, so assertPcm can rebuild the expected bytes from sample
 * indices alone. The listener logs each callback through record, which requires it to come on the
 * main looper and only after start has returned. The start helper sets that flag and waits for the
 * first block.
 */
package games.crowbot.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NativeAmbientAudioTest {
    /**
     * The gate compares by identity, so only this exact operation can ever be allowed.
     */
    private final SpeechOperation op = new SpeechOperation("session", "request", 1);
    /**
     * Setting this false makes the gate refuse op, which is how the gate test ends a capture.
     */
    private final AtomicBoolean allowed = new AtomicBoolean(true);
    private final List<NativeAmbientAudio.Block> blocks = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Volatile because the source's read runs on the capture worker while the test thread checks
     * the count.
     */
    private volatile int reads;
    /**
     * Stays false until start has returned, so any listener callback made synchronously inside
     * start fails record's assertion.
     */
    private boolean returned;
    private NativeAmbientAudio audio;
    private final NativeAmbientAudio.Listener listener = new NativeAmbientAudio.Listener() {
        public void started(SpeechOperation o, long epoch, NativeAmbientAudio.Format f, long anchor) { record("started " + epoch + " " + f.sampleRate + "/" + f.channels); }
        public void block(SpeechOperation o, NativeAmbientAudio.Block b) { blocks.add(b); record("block " + b.sequence); }
        public void closed(SpeechOperation o, long epoch, String reason, boolean released) { record("closed " + epoch + " " + reason + " " + released); }
    };

    private void record(String event) { assertTrue(returned && Looper.myLooper() == Looper.getMainLooper()); events.add(event); }

    /** Sample n of the stream is n * 31 - 30000; the second read returns only 1000 samples. */
    @Before public void setUp() {
        // The first read fills the whole request, which is 2048 samples as start() checks. Later
        // reads also fill it, except the short second one.
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            private int next;
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int count = ++reads == 2 ? 1000 : size;
                // The cast wraps: sample 2048 gives 2048 * 31 - 30000 = 33488, which becomes
                // -32048 as a short.
                for (int i = 0; i < count; i++) buffer[offset + i] = (short) (next++ * 31 - 30000);
                return count;
            }
        };
        // Every AudioRecord gets this one source, so the ramp and the read count carry on across
        // reads.
        ShadowAudioRecord.setSourceProvider(record -> source);
        audio = new NativeAmbientAudio(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), o -> o == op && allowed.get());
    }

    /**
     * clearSource removes the provider so later tests do not inherit this ramp.
     */
    @After public void tearDown() { audio.close(); ShadowAudioRecord.clearSource(); }

    /**
     * Expects no event before start returns. The first block must be sequence 1, start at sample
     * 0, hold 2048 samples and share the Start's epoch, announced as 16000 Hz mono.
     */
    private long start() {
        NativeAmbientAudio.Start started = audio.start(op, true, listener);
        assertEquals(NativeAmbientAudio.StartStatus.STARTED, started.status);
        assertTrue(events.isEmpty());
        returned = true;
        App.until(() -> blocks.size() == 1);
        assertEquals("started " + started.epoch + " 16000/1", events.get(0));
        assertPcm(blocks.get(0), 1, 0, 2048);
        assertEquals(started.epoch, blocks.get(0).epoch);
        return started.epoch;
    }

    private static void assertPcm(NativeAmbientAudio.Block b, long sequence, long firstSample, int samples) {
        // All three fields go in one string so a failure shows them together.
        assertEquals(sequence + "/" + firstSample + "/" + samples, b.sequence + "/" + b.firstSample + "/" + b.samples);
        byte[] expected = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short value = (short) ((firstSample + i) * 31 - 30000);
            expected[2 * i] = (byte) value; expected[2 * i + 1] = (byte) (value >> 8); // little-endian
        }
        assertArrayEquals(expected, Base64.getDecoder().decode(b.pcm16leBase64));
        assertTrue(0 <= b.readStartedOffsetUs && b.readStartedOffsetUs <= b.readCompletedOffsetUs);
    }

    /**
     * An ack for a sequence not yet sent, or for another epoch, must not release a read. Only ack
     * 1 on the current epoch does, and the next block starts at sample 2048 with the 1000-sample
     * short read.
     */
    @Test public void blocksWaitForAcksAndCloseOnceWhenStopped() throws InterruptedException {
        long epoch = start();
        audio.ack(op, epoch, 2);
        audio.ack(op, epoch + 1, 1);
        Thread.sleep(50); // time for a worker wrongly woken by those acks to read
        // Runs any callback already posted, so a stray read would show in the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reads);
        audio.ack(op, epoch, 1);
        App.until(() -> blocks.size() == 2);
        assertPcm(blocks.get(1), 2, 2048, 1000);
        audio.stop(op, epoch, "source-replaced");
        audio.close(); // the first reason stands
        // The four events are started, block 1, block 2 and one closed.
        App.until(() -> events.size() == 4);
        assertEquals("closed " + epoch + " source-replaced true", events.get(3));
        audio.stop(op, epoch, "cancelled");
        // Two seconds also passes the one-second ack timeout, so neither the timeout nor the
        // second stop may add an event or a read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, events.size());
        assertEquals(2, reads);
    }

    @Test public void closesAfterOneSecondWithoutAck() {
        long epoch = start();
        // At 999 ms after the first block the capture is still open. The next millisecond reaches
        // the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        App.until(() -> events.size() == 3);
        assertEquals("closed " + epoch + " ack-timeout true", events.get(2));
    }

    @Test public void gateTurningFalseStopsBeforeTheNextBlock() {
        long epoch = start();
        // The next ack would release a read, but the gate is checked first. The capture closes as
        // not-allowed with no second block, and a new start is refused.
        allowed.set(false);
        audio.ack(op, epoch, 1);
        App.until(() -> events.size() == 3);
        assertEquals("closed " + epoch + " not-allowed true", events.get(2));
        assertEquals(1, blocks.size());
        assertEquals(NativeAmbientAudio.StartStatus.NOT_ALLOWED, audio.start(op, true, listener).status);
    }
}
