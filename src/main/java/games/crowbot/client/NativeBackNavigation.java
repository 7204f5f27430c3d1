/*
 * Decides what a native back press does: close the keyboard, let the page step back inside its own
 * menus, leave the app, or go back in native history. Each request runs SCRIPT in the page and
 * starts a TIMEOUT_MS timer at the same moment. Whichever of the script answer or the timer
 * retires the request first takes action, and the other finds it no longer pending and does
 * nothing. At most one request is pending at a time.
 */
package games.crowbot.client;

import java.util.function.Consumer;

final class NativeBackNavigation {
    static final long TIMEOUT_MS = 1500L;
    /**
     * Returns 'handled' when the page's own navigation consumed the press, 'root' when menu
     * history state exists at a root path, and 'fallback' otherwise or on any script error.
     */
    static final String SCRIPT = "(function(){try{var n=window.CrowBotNavigation;if(n&&typeof n.nativeBack==='function')return n.nativeBack();if(n&&typeof n.back==='function'){var s=history.state&&history.state.crowbotMenu;var active=s&&s.views&&Object.keys(s.views).some(function(k){return !!s.views[k];});if(active&&n.back())return 'handled';if(s&&/^\\/(?:index\\.html|v3\\/next(?:\\.html|\\/)?)?$/.test(location.pathname))return 'root';}return 'fallback';}catch(e){return 'fallback';}})()";

    interface Scheduler {
        Runnable after(long delayMs, Runnable callback);
    }

    interface Page {
        boolean current();
        boolean rootDocument();
        boolean keyboardVisible();
        void evaluate(String script, Consumer<String> callback);
        void hideKeyboard();
        void leaveApp();
        void nativeHistoryBack();
    }

    private Request pending;

    void request(Page page, Scheduler scheduler) {
        if (!page.current()) {
            return;
        }
        // A visible keyboard takes the press: any pending request is dropped and nothing
        // navigates.
        if (page.keyboardVisible()) {
            cancel();
            page.hideKeyboard();
            return;
        }
        // Repeated presses while a script answer is awaited are ignored rather than queued.
        if (pending != null) {
            return;
        }
        Request request = new Request(page);
        pending = request;
        // The timer is armed before evaluating, so a callback that runs synchronously can still
        // stop it through cancelTimer.
        request.cancelTimer = scheduler.after(
            TIMEOUT_MS,
            () -> unavailable(request)
        );
        try {
            page.evaluate(
                SCRIPT,
                result -> complete(request, result)
            );
        } catch (RuntimeException failure) {
            // If evaluation throws, the fallback runs at once, and retire stops the timer.
            unavailable(request);
        }
    }

    void cancel() {
        Request request = pending;
        pending = null;
        if (request != null && request.cancelTimer != null) {
            request.cancelTimer.run();
        }
    }

    private boolean retire(Request request) {
        if (pending != request) {
            return false;
        }
        pending = null;
        if (request.cancelTimer != null) {
            request.cancelTimer.run();
        }
        return request.page.current();
    }

    private void complete(Request request, String result) {
        // Results arrive quoted, so the literal includes the quote marks; an answer arriving after
        // the timer finds retire false.
        if (!retire(request) || "\"handled\"".equals(result)) {
            return;
        }
        if ("\"root\"".equals(result) && request.page.rootDocument()) {
            request.page.leaveApp();
            return;
        }
        if (request.page.rootDocument()) {
            request.page.leaveApp();
            return;
        }
        request.page.nativeHistoryBack();
    }

    private void unavailable(Request request) {
        if (!retire(request)) {
            return;
        }
        if (request.page.rootDocument()) {
            request.page.leaveApp();
            return;
        }
        request.page.nativeHistoryBack();
    }

    private static final class Request {
        final Page page;
        Runnable cancelTimer;

        Request(Page page) {
            this.page = page;
        }
    }
}
