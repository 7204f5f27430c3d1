/*
 * Holds at most one pending progress file (a Source) under a checked id and lets a web page read
 * it through a reserved local URL path. describe leases a random path for a page generation,
 * intercept serves a matching GET as a checked stream, and release or discard invalidate the lease
 * before asking the Source to release itself. An epoch counter shared by all methods rises on each
 * invalidate, so any lease, response or open stream from an earlier epoch becomes stale and its
 * streams are closed. Source calls (length, open, release) run outside the lock, and state is
 * checked again afterwards.
 */
package games.crowbot.client;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

final class NativeProgressTransfer {
    /**
     * Upper bound of 50 MiB, applied both to the reported length and to the bytes actually read.
     */
    static final long MAX_BYTES = 50 * 1024 * 1024;
    static final String PREFIX = "/__crowbot_local_transfer__",
            BRIDGE = "CrowBotNativeProgress",
            MIME = "application/vnd.crowbot.brain+json";

    interface Source {
        long length() throws IOException;
        InputStream open() throws IOException;
        boolean persistedGrant();
        void release() throws IOException;
    }

    record Descriptor(String transferId, String localPath, long byteLength, boolean persistedGrant) {}
    record Response(int status, InputStream body) {}

    /**
     * Requires a read grant, the custom MIME type, a SEND or VIEW action, and a content URI with a
     * non-empty authority and no user info or fragment; null or unparsable data lands in the catch
     * and yields false.
     */
    static boolean contentGrant(String action, String type, String data, boolean readGranted) {
        if (!readGranted || !MIME.equals(type)) return false;
        try {
            if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_VIEW.equals(action)) return false;
            java.net.URI uri = new java.net.URI(data);
            return "content".equals(uri.getScheme()) && uri.getRawAuthority() != null
                    && !uri.getRawAuthority().isEmpty() && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * If the URL cannot be parsed, a plain substring test is used instead, so a malformed URL
     * containing the prefix still counts as reserved and intercept answers it with 410.
     */
    static boolean reserved(String url) {
        try {
            String path = new java.net.URI(url).getPath();
            return path != null && path.startsWith(PREFIX);
        } catch (Exception ignored) {
            return url != null && url.contains(PREFIX);
        }
    }

    private final String origin;
    private final Supplier<String> nonce;
    /**
     * Wrapped streams returned by intercept that are still open; invalidate closes them all.
     */
    private final Set<InputStream> streams = new HashSet<>();
    private Source source;
    private String transferId, localPath;
    /**
     * epoch counts invalidations; generation is the page value the current path was leased for;
     * leaseEpoch is the epoch at lease time.
     */
    private long epoch, generation, leaseEpoch;
    private boolean closed;

    NativeProgressTransfer(String origin, Supplier<String> nonce) {
        this.origin = origin;
        this.nonce = nonce;
    }

    /**
     * Only one source at a time: a further offer fails until release, discard or close clears it.
     */
    synchronized boolean offer(String id, Source value) {
        if (closed || source != null || value == null || id == null
                || !id.matches("[A-Za-z0-9_-]{1,80}")) return false;
        source = value;
        transferId = id;
        return true;
    }

    synchronized boolean pending() { return source != null; }

    synchronized String pendingId() { return source == null ? null : transferId; }

    synchronized long epoch() { return epoch; }

    Descriptor describe(long page) throws IOException {
        Source value;
        long valueAge;
        synchronized (this) {
            if (closed || source == null) return null;
            value = source;
            valueAge = epoch;
        }
        long length = value.length();
        // A length of -1 is accepted as unknown; 0, values below -1 and anything over MAX_BYTES
        // are rejected.
        if (length > MAX_BYTES || length == 0 || length < -1) {
            throw new IOException("invalid_progress_size");
        }
        synchronized (this) {
            // The length call ran without the lock, so this checks that the same source and epoch
            // still hold.
            if (closed || value != source || valueAge != epoch)
                throw new IOException("stale_transfer");
            // A fresh local path is leased per page generation and epoch.
            if (localPath == null || generation != page || leaseEpoch != valueAge) {
                // Only a page change invalidates; e.g. a path leased for page 3 at epoch 0, then
                // describe(4), bumps the epoch to 1, closes streams and leases a new name with
                // leaseEpoch 1.
                if (localPath != null && generation != page) invalidate();
                String name = nonce.get();
                if (name == null || !name.matches("[a-f0-9]{32}"))
                    throw new IOException("local_transfer_unavailable");
                localPath = PREFIX + '/' + name;
                generation = page;
                leaseEpoch = epoch;
            }
            return new Descriptor(transferId, localPath, length, value.persistedGrant());
        }
    }

    Response intercept(String url, String method) {
        // Non-reserved URLs return null and are left to the caller; every reserved URL gets either
        // 200 with a stream or 410 from gone().
        if (!reserved(url)) return null;
        Source value;
        long valueAge;
        long length;
        try {
            java.net.URI uri = new java.net.URI(url);
            synchronized (this) {
                // Only a plain GET from the page origin for the leased path is served.
                if (closed || source == null || localPath == null || leaseEpoch != epoch
                        || !"GET".equals(method)
                        || !origin.equals(uri.getScheme() + "://" + uri.getRawAuthority())
                        || !localPath.equals(uri.getRawPath()) || uri.getRawQuery() != null
                        || uri.getRawFragment() != null) return gone();
                value = source;
                valueAge = epoch;
            }
            length = value.length();
            if (length > MAX_BYTES || length == 0 || length < -1) return gone();
            InputStream body = value.open();
            if (body == null) return gone();
            InputStream result;
            // Wrapping and registering under the same lock as this recheck means a later
            // invalidate will close the result, and an earlier one makes this close the raw body.
            synchronized (this) {
                if (closed || value != source || valueAge != epoch || localPath == null) {
                    body.close();
                    return gone();
                }
                result = bounded(body, length, valueAge);
                streams.add(result);
            }
            return new Response(200, result);
        } catch (IOException | java.net.URISyntaxException | RuntimeException ignored) {
            return gone();
        }
    }

    /**
     * Each read confirms the epoch it was opened in is still current and keeps the byte count
     * within the expected length and MAX_BYTES.
     */
    private InputStream bounded(InputStream body, long expected, long age) {
        return new FilterInputStream(body) {
            long count;
            boolean ended;

            private void current() throws IOException {
                synchronized (NativeProgressTransfer.this) {
                    if (closed || epoch != age || localPath == null)
                        throw new IOException("stale_transfer");
                }
            }

            private int accepted(int read) throws IOException {
                // At end of stream a known length must match exactly; e.g. expected 1000 but end
                // reached after 900 throws incomplete_progress_file.
                if (read < 0) {
                    ended = true;
                    if (expected >= 0 && count != expected)
                        throw new IOException("incomplete_progress_file");
                    return read;
                }
                count += read;
                if (count > MAX_BYTES || (expected >= 0 && count > expected))
                    throw new IOException("progress_file_too_large");
                return read;
            }

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                // Routed through the bulk read so the same checks apply to single bytes.
                return read(one, 0, 1) < 0 ? -1 : (one[0] & 255);
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                current();
                if (length == 0) return 0;
                if (ended) return -1;
                // Asks for at most one byte past the limit, so an oversized source is caught by
                // accepted instead of being read further.
                int read = super.read(buffer, offset,
                        (int) Math.min(length, MAX_BYTES + 1 - count));
                // Checked again because invalidate may have run while the read was blocked.
                current();
                return accepted(read);
            }

            @Override public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // Deregisters even when closing the underlying stream throws.
                    synchronized (NativeProgressTransfer.this) {
                        streams.remove(this);
                    }
                }
            }
        };
    }

    /**
     * Needs replaced to be true, a matching id and a lease that is current for this page. The
     * lease is invalidated before Source.release so the path stops serving first; if release
     * fails, the source stays pending and RemovalFailure carries the new epoch.
     */
    boolean release(String id, long page, boolean replaced) throws IOException {
        Source value;
        long valueAge;
        synchronized (this) {
            if (closed || !replaced || source == null || !transferId.equals(id)
                    || localPath == null || generation != page || leaseEpoch != epoch) return false;
            value = source;
            invalidate();
            valueAge = epoch;
        }
        try {
            value.release();
        } catch (IOException | RuntimeException ignored) {
            throw new RemovalFailure(valueAge);
        }
        synchronized (this) {
            // State is cleared only if the same source is still held; close may have cleared it
            // meanwhile.
            if (source == value) {
                source = null;
                transferId = null;
            }
            return true;
        }
    }

    /**
     * Same removal steps as release, but matched against the caller's epoch instead of a page
     * lease, so it works without a leased path.
     */
    boolean discard(String id, long age) throws IOException {
        Source value;
        long valueAge;
        synchronized (this) {
            if (closed || source == null || !transferId.equals(id) || epoch != age) return false;
            value = source;
            invalidate();
            valueAge = epoch;
        }
        try {
            value.release();
        } catch (IOException | RuntimeException ignored) {
            throw new RemovalFailure(valueAge);
        }
        synchronized (this) {
            if (source == value) {
                source = null;
                transferId = null;
            }
            return true;
        }
    }

    synchronized void invalidate() {
        epoch++;
        localPath = null;
        // Iterates over a copy because each wrapper's close removes itself from streams.
        for (InputStream stream : new HashSet<>(streams)) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        streams.clear();
    }

    synchronized void close() {
        invalidate();
        // Permanent: afterwards offer, describe, intercept, release and discard all refuse.
        closed = true;
        source = null;
        transferId = null;
    }

    static Response gone() {
        byte[] body = "{\"error\":\"local_transfer_unavailable\"}".getBytes(StandardCharsets.UTF_8);
        return new Response(410, new ByteArrayInputStream(body));
    }

    static final class RemovalFailure extends IOException {
        /**
         * Epoch reached after invalidation, which equals the age discard expects while the source
         * is still held.
         */
        final long epoch;
        RemovalFailure(long epoch) {
            super("local_transfer_unavailable");
            this.epoch = epoch;
        }
    }
}
