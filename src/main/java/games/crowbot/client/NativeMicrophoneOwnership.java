/*
 * Arbitrates the microphone between native speech tokens and web leases held by instances that
 * share one State, which is the process-wide one unless another is passed in. A native reservation
 * needs no native owner and no web lease of any instance, and a web grant needs no native owner,
 * so the two kinds exclude each other. All access to the shared owner and lists happens under the
 * State's monitor. completedWeb remembers finished leases per instance so repeated requests or
 * releases are recognised. Callbacks queued with whenNativeReleased run after the lock is dropped,
 * once a native token is released.
 */
package games.crowbot.client;

import java.util.ArrayList;
import java.util.List;

final class NativeMicrophoneOwnership {
    enum Kind { AMBIENT, RECOGNITION }
    enum MediaAdmission { GRANT, DENY, WAIT_FOR_RESUME }

    private static final State PROCESS = new State();

    /**
     * A key compared by identity lets cancelWait drop one callback; owner lets cancelWaits drop
     * all of one instance's.
     */
    private static final class Waiter {
        final NativeMicrophoneOwnership owner;
        final Object key;
        final Runnable ready;

        Waiter(NativeMicrophoneOwnership owner, Object key, Runnable ready) {
            this.owner = owner;
            this.key = key;
            this.ready = ready;
        }
    }

    static final class State {
        /**
         * Null while no native token holds the microphone.
         */
        Token nativeOwner;
        final List<WebLease> web = new ArrayList<>();
        final List<Waiter> waiters = new ArrayList<>();
    }

    static final class Token {
        final NativeMicrophoneOwnership owner;
        final SpeechOperation operation;
        final Kind kind;
        boolean cancelled;
        /**
         * Set by requireRelease; such a token can then be retired only through finish, never
         * through releaseUnused.
         */
        boolean releaseRequired;

        Token(NativeMicrophoneOwnership owner,
                SpeechOperation operation, Kind kind) {
            this.owner = owner;
            this.operation = operation;
            this.kind = kind;
        }
    }

    static final class WebLease {
        final NativeMicrophoneOwnership owner;
        final SpeechOperation operation;
        final String scope;
        boolean granted;
        boolean cancelled;

        WebLease(NativeMicrophoneOwnership owner, SpeechOperation operation,
                String scope) {
            this.owner = owner;
            this.operation = operation;
            this.scope = scope;
        }
    }

    private final State state;
    /**
     * Per instance, capped at 64 by rememberWeb, and read and written only inside the State lock.
     */
    private final List<WebLease> completedWeb = new ArrayList<>();
    /**
     * Stays -1 until requestWeb records a generation; webGrantAllowed behaves differently once the
     * current generation has opted in.
     */
    private long optedInGeneration = -1L;

    /**
     * Denied when the activity is not current or not visible. When not resumed, it waits only if
     * canWait is set.
     */
    static MediaAdmission mediaAdmission(boolean resumed, boolean visible,
            boolean activityCurrent, boolean canWait) {
        if (!activityCurrent || !visible) {
            return MediaAdmission.DENY;
        }
        if (!resumed) {
            return canWait
                ? MediaAdmission.WAIT_FOR_RESUME
                : MediaAdmission.DENY;
        }
        return MediaAdmission.GRANT;
    }

    NativeMicrophoneOwnership(State state) {
        this.state = state;
    }

    NativeMicrophoneOwnership() {
        this(PROCESS);
    }

    void optIn(long generation) {
        optedInGeneration = generation;
    }

    boolean optedIn(long generation) {
        return optedInGeneration == generation;
    }

    boolean nativeReserved() {
        synchronized (state) {
            return state.nativeOwner != null;
        }
    }

    Kind nativeKind() {
        synchronized (state) {
            return state.nativeOwner == null ? null : state.nativeOwner.kind;
        }
    }

    /**
     * Returns null if the operation rejects this generation, another token already owns the native
     * side, or any instance still lists a web lease, even a cancelled one.
     */
    Token reserveNative(SpeechOperation operation, Kind kind,
            long generation, boolean documentCurrent) {
        synchronized (state) {
            if (!operation.accepts(generation, documentCurrent, false)
                    || state.nativeOwner != null || !state.web.isEmpty()) {
                return null;
            }
            Token token = new Token(this, operation, kind);
            state.nativeOwner = token;
            return token;
        }
    }

    /**
     * False once the token is cancelled, released or replaced, or when its operation no longer
     * accepts the generation.
     */
    boolean current(Token token, long generation, boolean documentCurrent) {
        synchronized (state) {
            return token != null && token.owner == this
                && state.nativeOwner == token && !token.cancelled
                && token.operation.accepts(generation, documentCurrent, false);
        }
    }

    void requireRelease(Token token) {
        synchronized (state) {
            if (token != null && state.nativeOwner == token
                    && token.owner == this) {
                token.releaseRequired = true;
            }
        }
    }

    /**
     * Only marks the token; it keeps ownership, so reservations and web grants stay blocked until
     * finish or releaseUnused.
     */
    void cancel(Token token) {
        synchronized (state) {
            if (token != null && state.nativeOwner == token
                    && token.owner == this) {
                token.cancelled = true;
            }
        }
    }

    /**
     * Returns false for a stale or foreign token or one marked releaseRequired; on success the
     * woken waiters run here, after the lock is dropped.
     */
    boolean releaseUnused(Token token) {
        List<Waiter> ready = retire(token, true, true);
        if (ready == null) {
            return false;
        }
        for (Waiter waiter : ready) {
            waiter.ready.run();
        }
        return true;
    }

    /**
     * Unlike releaseUnused, this ignores releaseRequired.
     */
    void finish(Token token, boolean released) {
        List<Waiter> ready = retire(token, released, false);
        if (ready != null) {
            for (Waiter waiter : ready) {
                waiter.ready.run();
            }
        }
    }

    /**
     * Returns null for a stale or foreign token. With released false the token is cancelled but
     * ownership is kept and no waiter is woken.
     */
    private List<Waiter> retire(Token token, boolean released,
            boolean unboundedOnly) {
        // Built before locking and returned, so callers run the waiters only after leaving the
        // State monitor.
        List<Waiter> ready = new ArrayList<>();
        synchronized (state) {
            if (token == null || state.nativeOwner != token
                    || token.owner != this
                    || unboundedOnly && token.releaseRequired) {
                return null;
            }
            // Marked cancelled even when ownership is kept, so current reports false from now on.
            token.cancelled = true;
            if (!released) {
                return ready;
            }
            state.nativeOwner = null;
            ready.addAll(state.waiters);
            state.waiters.clear();
        }
        return ready;
    }

    /**
     * Runs ready at once, outside the lock, when no native token is held; otherwise it queues
     * ready, shared across all instances, until a release.
     */
    void whenNativeReleased(Object key, Runnable ready) {
        synchronized (state) {
            if (state.nativeOwner != null) {
                state.waiters.add(new Waiter(this, key, ready));
                return;
            }
        }
        ready.run();
    }

    void cancelWait(Object key) {
        synchronized (state) {
            state.waiters.removeIf(
                waiter -> waiter.owner == this && waiter.key == key
            );
        }
    }

    void cancelWaits() {
        synchronized (state) {
            state.waiters.removeIf(waiter -> waiter.owner == this);
        }
    }

    /**
     * Duplicate detection covers this instance's live leases and its remembered completed ones,
     * matching generation, session, request id and scope. The native owner is not checked here;
     * that happens in grantWeb.
     */
    WebLease requestWeb(SpeechOperation operation, String scope,
            long generation, boolean documentCurrent) {
        synchronized (state) {
            if (!operation.accepts(generation, documentCurrent, false)
                    || !validScope(scope)) {
                return null;
            }
            for (WebLease lease : state.web) {
                if (lease.owner == this
                        && same(lease, operation, operation.requestId,
                            scope)) {
                    return null;
                }
            }
            for (WebLease completed : completedWeb) {
                if (same(completed, operation, operation.requestId, scope)) {
                    return null;
                }
            }
            WebLease lease =
                new WebLease(this, operation, scope);
            state.web.add(lease);
            // Requesting a lease opts the instance into this generation, which changes
            // webGrantAllowed.
            optIn(generation);
            return lease;
        }
    }

    /**
     * Fails once the lease was released or cancelled, while a native token is held, or when its
     * operation rejects the generation.
     */
    boolean grantWeb(WebLease lease, long generation,
            boolean documentCurrent) {
        synchronized (state) {
            if (lease == null || lease.owner != this
                    || !state.web.contains(lease)
                    || lease.cancelled || state.nativeOwner != null
                    || !lease.operation.accepts(generation,
                        documentCurrent, false)) {
                return false;
            }
            lease.granted = true;
            return true;
        }
    }

    /**
     * The lease's request id is compared with requestId, which callers may pass separately from
     * operation.requestId.
     */
    private static boolean same(WebLease lease, SpeechOperation operation,
            String requestId, String scope) {
        return lease.operation.generation == operation.generation
            && lease.operation.sessionId.equals(operation.sessionId)
            && lease.operation.requestId.equals(requestId)
            && lease.scope.equals(scope);
    }

    WebLease findWeb(SpeechOperation operation, String requestId,
            String scope) {
        synchronized (state) {
            for (WebLease lease : state.web) {
                if (lease.owner == this
                        && same(lease, operation, requestId, scope)) {
                    return lease;
                }
            }
            return null;
        }
    }

    /**
     * Records a cancelled lease so that later requests and releases for this key count as already
     * handled. Returns false for a bad scope or when a live lease exists, and true if the key is
     * already remembered.
     */
    boolean rememberWebNotAcquired(SpeechOperation operation, String scope) {
        synchronized (state) {
            if (!validScope(scope)
                    || findWeb(operation, operation.requestId, scope) != null) {
                return false;
            }
            for (WebLease lease : completedWeb) {
                if (same(lease, operation, operation.requestId, scope)) {
                    return true;
                }
            }
            WebLease lease =
                new WebLease(this, operation, scope);
            lease.cancelled = true;
            rememberWeb(completedWeb, lease);
            return true;
        }
    }

    /**
     * A second release of a key held in completedWeb still returns true. Releasing finishes the
     * operation and drops the waiters keyed by that operation.
     */
    boolean releaseWeb(SpeechOperation operation, String requestId,
            String scope) {
        synchronized (state) {
            WebLease lease =
                findWeb(operation, requestId, scope);
            if (lease == null) {
                for (WebLease completed : completedWeb) {
                    if (same(completed, operation, requestId, scope)) {
                        return true;
                    }
                }
                return false;
            }
            state.web.remove(lease);
            lease.cancelled = true;
            lease.operation.finish();
            cancelWait(lease.operation);
            rememberWeb(completedWeb, lease);
            return true;
        }
    }

    /**
     * Before this generation opts in, only the native owner blocks. After it, a granted,
     * uncancelled lease of this instance for the same generation is needed; for example,
     * requestWeb followed by invalidateWeb leaves none, so this returns false.
     */
    boolean webGrantAllowed(long generation) {
        synchronized (state) {
            if (state.nativeOwner != null) {
                return false;
            }
            if (!optedIn(generation)) {
                return true;
            }
            for (WebLease lease : state.web) {
                if (lease.owner == this && lease.granted
                        && !lease.cancelled
                        && lease.operation.generation == generation) {
                    return true;
                }
            }
            return false;
        }
    }

    void invalidateWeb() {
        invalidateWeb(false);
    }

    /**
     * Does nothing while androidPromptPending is set. Granted leases stay listed though cancelled,
     * still blocking reserveNative until documentClosed or releaseWeb removes them; ungranted ones
     * move to completedWeb.
     */
    void invalidateWeb(boolean androidPromptPending) {
        if (androidPromptPending) {
            return;
        }
        synchronized (state) {
            // Iterates a copy because leases are removed inside the loop.
            for (WebLease lease : new ArrayList<>(state.web)) {
                if (lease.owner != this) {
                    continue;
                }
                lease.cancelled = true;
                lease.operation.finish();
                cancelWait(lease.operation);
                if (!lease.granted) {
                    state.web.remove(lease);
                    rememberWeb(completedWeb, lease);
                }
            }
        }
    }

    /**
     * Removes this instance's leases from other generations, or all of them when documentDestroyed
     * is set.
     */
    void documentClosed(long generation, boolean documentDestroyed) {
        synchronized (state) {
            // Unlike in releaseWeb, removed leases are neither finished nor remembered.
            state.web.removeIf(
                lease -> lease.owner == this
                    && (documentDestroyed
                        || lease.operation.generation != generation)
            );
        }
    }

    int webCount() {
        synchronized (state) {
            return state.web.size();
        }
    }

    /**
     * Keeps the newest 64; the 65th entry evicts the oldest, whose key is then no longer
     * recognised as completed.
     */
    private static void rememberWeb(List<WebLease> leases,
            WebLease lease) {
        leases.add(lease);
        if (leases.size() > 64) {
            leases.remove(0);
        }
    }

    /**
     * Rejects null, more than 1024 characters, or only whitespace, Unicode separators and
     * byte-order marks; the empty string matches the pattern and is rejected too.
     */
    static boolean validScope(String scope) {
        return scope != null && scope.length() <= 1024
            && !scope.matches("[\\s\\p{Z}\\uFEFF]*");
    }

    /**
     * 9007199254740991 is 2^53 - 1, the largest integer a double holds exactly. 3 passes; 3.5, 0,
     * NaN and Long.MAX_VALUE fail.
     */
    static boolean safePositiveInteger(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number > 0
            && number <= 9007199254740991D && Math.floor(number) == number;
    }

    /**
     * A failing stop is ignored so destroy is still tried; the result reports only whether destroy
     * completed.
     */
    static boolean destroyRecognizer(Runnable stop, Runnable destroy) {
        try { stop.run(); } catch (RuntimeException ignored) {}
        try {
            destroy.run();
            return true;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Keeps a permission marked pending only when it was not granted synchronously.
     */
    static boolean preservePendingPermission(boolean pending,
            boolean synchronousGranted) {
        return pending && !synchronousGranted;
    }

    /**
     * Tracks one permission attempt; after finish every method denies or reports false.
     */
    static final class MediaPermissionGate {
        private boolean androidRequested;
        private boolean resultReady;
        private boolean ended;

        MediaAdmission launch(boolean resumed, boolean visible,
                boolean activityCurrent) {
            // launch never waits for resume.
            return ended ? MediaAdmission.DENY
                : mediaAdmission(resumed, visible, activityCurrent, false);
        }

        void androidRequested() {
            if (!ended) androidRequested = true;
        }

        boolean awaitingAndroidResult() {
            return !ended && androidRequested && !resultReady;
        }

        boolean resultReady() {
            return !ended && resultReady;
        }

        boolean ownsAudioDialogOrResult(boolean dialogShowing,
                boolean visible, boolean activityCurrent, boolean finishing) {
            return !ended && androidRequested
                && (dialogShowing || resultReady)
                && visible && activityCurrent && !finishing;
        }

        MediaAdmission result(boolean resumed, boolean visible,
                boolean activityCurrent) {
            if (ended) return MediaAdmission.DENY;
            MediaAdmission admission =
                mediaAdmission(resumed, visible, activityCurrent, androidRequested);
            resultReady = androidRequested;
            return admission;
        }

        void finish() {
            ended = true;
            resultReady = false;
        }
    }
}
