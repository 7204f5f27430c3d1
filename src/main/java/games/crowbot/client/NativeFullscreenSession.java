/*
 * Keeps at most one view in native fullscreen through a Host, pairing each accepted show with one
 * call of its hidden callback when the view leaves. The exiting flag rejects a show made from
 * inside the exit or its callback, and after close every show is rejected.
 */
package games.crowbot.client;

final class NativeFullscreenSession<V> {
    interface Host<V> {
        boolean allowed(V view);
        void enter(V view);
        void exit(V view);
    }

    private final Host<V> host;
    private V view;
    private boolean exiting;
    private boolean closed;
    private Runnable hidden;

    NativeFullscreenSession(Host<V> host) {
        this.host = host;
    }

    boolean show(V view, Runnable hidden) {
        if (hidden == null) {
            return false;
        }
        // Refused shows still run hidden, so the caller hears that the view is not showing.
        if (view == null || closed || exiting || this.view != null || !host.allowed(view)) {
            notifyHidden(hidden);
            return false;
        }
        this.view = view;
        this.hidden = hidden;
        try {
            host.enter(view);
        } catch (RuntimeException failure) {
            hide();
            return false;
        }
        // False when enter itself caused a hide.
        return this.view == view;
    }

    boolean hide() {
        V active = view;
        if (active == null) {
            return false;
        }
        Runnable callback = hidden;
        // Cleared before exit so a re-entrant hide returns false.
        view = null;
        hidden = null;
        exiting = true;
        try {
            host.exit(active);
        } finally {
            try {
                notifyHidden(callback);
            } finally {
                exiting = false;
            }
        }
        return true;
    }

    void close() {
        closed = true;
        hide();
    }

    private static void notifyHidden(Runnable callback) {
        if (callback == null) {
            return;
        }
        try {
            callback.run();
        } catch (RuntimeException ignored) {
            // A failing callback must not undo the native exit.
        }
    }
}
