/*
 * Drives a page-initiated native update: messages from the expected origin become Requests that
 * move through the phases checking, downloading, permission_required and installing, and then end
 * in a final phase that is reported through each Request's Reply. Blocking work runs in host.io
 * and its results return through host.post. Each continuation rechecks valid(), so a request that
 * was cancelled, replaced, closed or left behind by a generation change drops its late result.
 * Only one request is current at a time. A status check stores the published release in available,
 * and install or reinstall must name that stored version code, so a status check has to succeed
 * first. finish and invalidate clear current and clean up any staged file.
 */
package games.crowbot.client;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativeUpdateController implements AutoCloseable {
    /**
     * download, verify, installed and published are called from tasks started by io(), and the
     * rest from tasks run by post(); generation() is compared with the value captured when a
     * request was created.
     */
    interface Host {
        long generation();

        boolean active();

        NativeUpdatePolicy.Installed installed() throws Exception;

        NativeUpdatePolicy.Release published() throws Exception;

        boolean permissionGranted();

        void requestPermission(Consumer<Boolean> callback);

        void io(Runnable task);

        void post(Runnable task);

        Object download(
                NativeUpdatePolicy.Release release,
                BooleanSupplier current
        ) throws Exception;

        void verify(
                Object file,
                NativeUpdatePolicy.Installed installed,
                NativeUpdatePolicy.Release release,
                boolean reinstall
        ) throws Exception;

        void install(Object file, Consumer<InstallOutcome> callback);

        void cleanup(Object file);

        void cancelNetwork();
    }

    /**
     * The outcome only chooses the error text; if the before and after snapshots show the change,
     * the phase is "installed" whatever the outcome says.
     */
    enum InstallOutcome {
        ACCEPTED,
        CANCELLED,
        FAILED
    }

    interface Reply {
        void complete(Result result);
    }

    /**
     * Built at emit time from the Request's fields, so later reassignments on the Request do not
     * alter a result already delivered.
     */
    static final class Result {
        final String requestId;
        final String action;
        final String phase;
        final String error;
        final NativeUpdatePolicy.Installed installed;
        final NativeUpdatePolicy.Release release;

        Result(Request request, String phase, String error) {
            requestId = request.id;
            action = request.action;
            this.phase = phase;
            this.error = error;
            installed = request.installed;
            release = request.release;
        }
    }

    private static final class Request {
        final String id;
        final String action;
        final long generation;
        final Reply reply;
        NativeUpdatePolicy.Installed installed;
        NativeUpdatePolicy.Installed beforeInstall;
        NativeUpdatePolicy.Release release;
        Object file;
        String phase;
        /**
         * volatile because io tasks and the download's BooleanSupplier read it away from the
         * posting thread.
         */
        volatile boolean cancelled;

        Request(String id, String action, long generation, Reply reply) {
            this.id = id;
            this.action = action;
            this.generation = generation;
            this.reply = reply;
        }

        boolean reinstall() {
            return "reinstall".equals(action);
        }

        boolean installation() {
            return "install".equals(action) || reinstall();
        }
    }

    private final Host host;
    private final String origin;
    /**
     * Release from the last successful status check; invalidate sets it to null, which forces a
     * new check before any install.
     */
    private NativeUpdatePolicy.Release available;
    /**
     * volatile because io tasks compare it to their own request off the posting thread.
     */
    private volatile Request current;
    private boolean closed;

    NativeUpdateController(String origin, Host host) {
        this.origin = origin;
        this.host = host;
    }

    void receive(
            String sourceOrigin,
            boolean trusted,
            int version,
            String action,
            String requestId,
            long requestedVersionCode,
            int fieldCount,
            Reply reply
    ) {
        // Messages that fail this gate get no reply at all, while the later checks answer with an
        // error phase.
        if (closed || !trusted || !this.origin.equals(sourceOrigin)
                || !host.active() || requestId == null
                || !requestId.matches("[A-Za-z0-9_-]{1,80}")) {
            return;
        }
        // A cancel must match the current installation request's id and generation, and only while
        // it is in an early phase; after permission_required or installing it is silently ignored.
        if ("cancel".equals(action)) {
            Request cancelled = current;
            if (version != 1 || fieldCount != 3
                    || cancelled == null
                    || !cancelled.installation()
                    || !cancelled.id.equals(requestId)
                    || cancelled.generation != host.generation()
                    || !("downloading".equals(cancelled.phase)
                    || "checking".equals(cancelled.phase))) {
                return;
            }
            // The Result is emitted before invalidate, because once cancelled is set emit delivers
            // nothing.
            emit(cancelled, "cancelled", "update_cancelled");
            invalidate();
            return;
        }
        Request request = new Request(requestId, action, host.generation(), reply);
        try {
            // Failure here replies before any validation, and that Result carries null installed
            // and release.
            request.installed = host.installed();
        } catch (Exception ignored) {
            emit(request, "error", "installed_version_unavailable");
            return;
        }
        // Every reply from here on reports the last checked release, or null if none is stored.
        request.release = available;
        // Everything must carry protocol version 1. Status must have 3 fields; install and
        // reinstall must have 4 with a positive version code.
        boolean properMessage = version == 1 && ("status".equals(action)
                && fieldCount == 3
                || request.installation()
                && fieldCount == 4
                && requestedVersionCode > 0L);
        if (!properMessage) {
            emit(request, "error", "invalid_request");
            return;
        }
        if (current != null) {
            emit(request, "error", "update_busy");
            return;
        }
        // For example, if the last check stored versionCode 12 and the message asks for 13, the
        // reply is check_required; after this check available is non-null for the lines below.
        if (request.installation()
                && (available == null
                || available.versionCode != requestedVersionCode)) {
            emit(request, "error", "check_required");
            return;
        }
        // Reinstall allows an equal code, but install does not: with installed 12 and available
        // 12, reinstall goes on, while install replies "current" and stops.
        if (request.reinstall()
                && available.versionCode < request.installed.versionCode) {
            emit(request, "error", "update_not_newer");
            return;
        }
        if ("install".equals(action)
                && available.versionCode <= request.installed.versionCode) {
            emit(request, "current", null);
            return;
        }
        // Set before io starts, so the io task's identity check matches this request.
        current = request;
        if ("status".equals(action)) {
            emit(request, "checking", null);
            host.io(() -> {
                if (current != request || request.cancelled) return;
                try {
                    NativeUpdatePolicy.Release release = host.published();
                    host.post(() -> {
                        if (!valid(request)) return;
                        available = release;
                        request.release = release;
                        // For example, published 13 over installed 12 gives "ready", and published
                        // 12 gives "current".
                        finish(request,
                                release.versionCode
                                        > request.installed.versionCode
                                        ? "ready" : "current",
                                null);
                    });
                } catch (Exception ignored) {
                    // fail posts back to the host thread before it touches controller state.
                    fail(request, "release_unavailable");
                }
            });
            return;
        }
        emit(request, "downloading", null);
        host.io(() -> {
            if (current != request || request.cancelled) return;
            Object file = null;
            try {
                // The supplier lets the download stop as soon as this request stops being current
                // or is cancelled.
                file = host.download(request.release,
                        () -> current == request && !request.cancelled);
                if (current != request || request.cancelled) {
                    // Nothing else owns the file yet, so it is removed here.
                    host.cleanup(file);
                    return;
                }
                // verify gets a fresh installed snapshot, not the one read when the message
                // arrived.
                host.verify(file, host.installed(), request.release,
                        request.reinstall());
                Object staged = file;
                host.post(() -> {
                    // request.file is not yet set, so finish or invalidate would miss this file;
                    // it must be cleaned here.
                    if (!valid(request)) {
                        host.cleanup(staged);
                        return;
                    }
                    // From here on finish or invalidate are responsible for deleting the staged
                    // file.
                    request.file = staged;
                    permission(request);
                });
            } catch (Exception error) {
                if (file != null) host.cleanup(file);
                // The error code passes through safeFailure, so only the listed codes reach the
                // page.
                fail(request, safeFailure(error));
            }
        });
    }

    private void permission(Request request) {
        if (!valid(request)) return;
        // If permission is already held, install runs directly and no permission_required phase is
        // emitted.
        if (host.permissionGranted()) {
            install(request);
            return;
        }
        // This phase lets the request survive suspend() while the user is away in system settings.
        emit(request, "permission_required", null);
        try {
            host.requestPermission(granted -> {
                if (!valid(request)) return;
                // The grant is rechecked with the host, so a callback of true alone does not start
                // installation.
                if (granted && host.permissionGranted()) install(request);
                else finish(request, "cancelled",
                        "install_permission_not_granted");
            });
        } catch (RuntimeException ignored) {
            // Only RuntimeException is caught here, and it ends the request with this error code.
            finish(request, "error", "permission_settings_unavailable");
        }
    }

    private void install(Request request) {
        if (!valid(request)) return;
        try {
            // Read again because the user may have installed or updated the app while the
            // permission prompt was open.
            NativeUpdatePolicy.Installed observed = host.installed();
            // With release 13: observed 14 ends install as "current" and reinstall as
            // update_not_newer, and observed 13 ends only a plain install as "current".
            if (observed.versionCode > request.release.versionCode
                    || (!request.reinstall()
                    && observed.versionCode == request.release.versionCode)) {
                request.installed = observed;
                finish(request,
                        request.reinstall() ? "error" : "current",
                        request.reinstall() ? "update_not_newer" : null);
                return;
            }
            // Verified again against the new snapshot, so the check matches the state the
            // installer will replace.
            host.verify(request.file, observed, request.release,
                    request.reinstall());
            // beforeInstall is the baseline that installationObserved compares the post-install
            // snapshot against.
            request.beforeInstall = observed;
            request.installed = observed;
            emit(request, "installing", null);
            host.install(request.file, outcome -> {
                if (!valid(request)) return;
                try {
                    request.installed = host.installed();
                } catch (Exception ignored) {
                    finish(request, "error",
                            "installed_version_unavailable");
                    return;
                }
                if (NativeUpdatePolicy.installationObserved(
                        request.beforeInstall,
                        request.installed,
                        request.release,
                        request.reinstall())) {
                    finish(request, "installed", null);
                } else {
                    // A CANCELLED outcome maps to installation_cancelled, ACCEPTED with no visible
                    // change maps to installation_unconfirmed, and FAILED maps to
                    // installation_failed.
                    finish(request,
                            outcome == InstallOutcome.CANCELLED
                                    ? "cancelled" : "error",
                            outcome == InstallOutcome.CANCELLED
                                    ? "installation_cancelled"
                                    : outcome == InstallOutcome.ACCEPTED
                                    ? "installation_unconfirmed"
                                    : "installation_failed");
                }
            });
        } catch (Exception error) {
            finish(request, "error", safeFailure(error));
        }
    }

    /**
     * Every continuation calls this before touching state, so stale callbacks from a replaced or
     * cancelled request do nothing.
     */
    private boolean valid(Request request) {
        return !closed && current == request
                && !request.cancelled
                && host.generation() == request.generation
                && host.active();
    }

    private void emit(
            Request request,
            String phase,
            String error
    ) {
        // The phase is recorded even when nothing is delivered, so cancel and suspend always see
        // the latest phase.
        request.phase = phase;
        if (closed || request.cancelled
                || request.generation != host.generation()
                || !host.active()) {
            return;
        }
        try {
            // An exception thrown by the reply is swallowed so that it cannot stop the flow.
            request.reply.complete(new Result(request, phase, error));
        } catch (RuntimeException ignored) {
        }
    }

    private void fail(Request request, String error) {
        host.post(() -> {
            if (valid(request)) finish(request, "error", error);
        });
    }

    private void finish(
            Request request,
            String phase,
            String error
    ) {
        emit(request, phase, error);
        // The file is cleaned even if current already moved on, so a finished request never leaves
        // a staged file.
        if (current == request) current = null;
        if (request.file != null) {
            host.cleanup(request.file);
            request.file = null;
        }
    }

    /**
     * A request waiting for permission or already installing survives a suspend. Earlier phases
     * are cancelled with "update_paused", and otherwise the last checked release is dropped.
     */
    void suspend() {
        if (current == null
                || !"permission_required".equals(current.phase)
                && !"installing".equals(current.phase)) {
            // Emitted before invalidate, since cancelled suppresses delivery.
            if (current != null) emit(current, "cancelled", "update_paused");
            invalidate();
        }
    }

    void invalidate() {
        Request request = current;
        current = null;
        available = null;
        if (request == null) return;
        // io tasks and the download supplier see this flag and stop, and later posted
        // continuations fail valid().
        request.cancelled = true;
        host.cancelNetwork();
        if (request.file != null) {
            host.cleanup(request.file);
            request.file = null;
        }
    }

    @Override
    public void close() {
        // closed is set last; after this, receive drops every message and valid() rejects every
        // pending continuation.
        invalidate();
        closed = true;
    }

    /**
     * Exception messages are matched against fixed codes: "hash_mismatch" passes through, while a
     * null message, "invalid_release" or "hash_unavailable" becomes update_failed.
     */
    private static String safeFailure(Exception error) {
        String detail = error.getMessage();
        return detail != null && (detail.equals("hash_mismatch")
                || detail.equals("size_mismatch")
                || detail.equals("package_mismatch")
                || detail.equals("signature_mismatch")
                || detail.equals("version_mismatch")
                || detail.equals("update_not_newer")
                || detail.equals("cancelled")
                || detail.equals("download_timeout"))
                ? detail : "update_failed";
    }
}
