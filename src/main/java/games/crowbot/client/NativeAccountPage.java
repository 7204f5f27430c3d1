/*
 * Runs the page side of a native account switch as a state machine. start asks the page script to
 * prepare, and the page answers through the bridge into prepared. holdDocument and blankFinished
 * then lead to startConnection, settled reports the outcome, and resume returns to the saved URL
 * once the host can restore. A random token ties page replies and timeouts to the current attempt,
 * stale ones are ignored, and no method leaves CLOSED.
 */
package games.crowbot.client;

import java.util.UUID;

final class NativeAccountPage {
    static final String BRIDGE = "CrowBotNativeAccountReady";
    /**
     * Uses the page's own handoff when present; otherwise pages that look like the main app
     * (CrowBotBrain set, or paths like /, /index.html, /v3/next.html) fail and other pages count
     * as prepared. ok needs prepared true and the same token echoed.
     */
    static final String PREPARE_FUNCTION = "function(token) {\n"
        + "  Promise.resolve().then(function() {\n"
        + "    if(window.CrowBotAccount && typeof window.CrowBotAccount.prepareNativeAccountHandoff === 'function')\n"
        + "      return window.CrowBotAccount.prepareNativeAccountHandoff(token);\n"
        + "    if(window.CrowBotBrain || /^\\/(?:index\\.html|v3\\/next(?:\\.html)?)?\\/?$/.test(location.pathname))\n"
        + "      throw new Error('account_not_ready');\n"
        + "    return {prepared:true,token:token};\n"
        + "  }).then(function(result) {\n"
        + "    window." + BRIDGE + ".postMessage(JSON.stringify({token:token,ok:!!result&&result.prepared===true&&result.token===token}));\n"
        + "  },function() {\n"
        + "    window." + BRIDGE + ".postMessage(JSON.stringify({token:token,ok:false}));\n"
        + "  });\n"
        + "}\n";
    enum State { IDLE, PREPARING, STOPPING, CONNECTING, CANCELLING, RESTORING, RECOVERY, CLOSED }
    interface Host {
        void evaluate(String script);
        void holdDocument();
        void startConnection();
        void cancelConnection();
        void restore(String returnUrl);
        void error(String message);
        void timeout(String preparationToken);
        boolean canRestore();
    }

    private final InstallationPolicy policy;
    private final Host host;
    private State state = State.IDLE;
    private String token;
    private String returnUrl;
    private boolean recoveryPending;

    NativeAccountPage(InstallationPolicy policy, Host host) { this.policy = policy; this.host = host; }
    State state() { return state; }
    boolean busy() { return state != State.IDLE && state != State.CLOSED; }
    boolean awaitsBlank() { return state == State.STOPPING; }
    String heldReturnUrl() { return busy() ? returnUrl : null; }

    void recover(String target) {
        // Arms a pending recovery; the next start reconnects at once, ignoring its target and
        // skipping page preparation.
        if(state == State.IDLE && policy.isInternal(target)) { returnUrl = target; recoveryPending = true; state = State.RECOVERY; }
    }

    void start(String target) {
        if(state == State.RECOVERY) { state = State.CONNECTING; host.startConnection(); return; }
        if(state != State.IDLE || !policy.isInternal(target)) return;
        token = UUID.randomUUID().toString();
        returnUrl = target;
        state = State.PREPARING;
        host.timeout(token);
        // The timeout is armed before the script runs; an evaluation failure cancels back to IDLE,
        // then reports the error.
        try { host.evaluate(prepareScript(token)); }
        catch(RuntimeException failed) { cancel(); host.error("CrowBot could not prepare this page for sign-in."); }
    }

    void prepared(String preparedToken, boolean ready) {
        if(state != State.PREPARING || !token.equals(preparedToken)) return;
        if(!ready) { cancel(); host.error("CrowBot could not finish saving. Wait for the page to finish loading and try sign-in again."); return; }
        state = State.STOPPING;
        host.holdDocument();
    }

    void blankFinished() {
        if(state != State.STOPPING) return;
        state = State.CONNECTING;
        host.startConnection();
    }

    void timedOut(String preparationToken) {
        // Acts only for the current token while preparing or stopping; once connecting, the
        // outcome must arrive through settled.
        if(token == null || !token.equals(preparationToken) || state != State.PREPARING && state != State.STOPPING) return;
        cancel();
        host.error("CrowBot could not finish preparing the account change. Your previous account was kept.");
    }

    void cancel() {
        if(state == State.PREPARING) {
            try { host.evaluate(cancelScript(token)); } catch(RuntimeException ignored) {}
            state = State.IDLE; token = null; return;
        }
        // In STOPPING no connection was started yet, so the page is simply restored; from
        // CONNECTING the result later comes through settled.
        if(state == State.STOPPING) { state = State.RESTORING; resume(); return; }
        if(state == State.CONNECTING) { state = State.CANCELLING; host.cancelConnection(); }
    }

    void settled(boolean committed, boolean recoveryRequired) {
        if(state != State.CONNECTING && state != State.CANCELLING) return;
        // A recovery run that commits clears the flag and restores, one that fails stays in
        // RECOVERY, and recoveryRequired always forces RECOVERY.
        recoveryPending = recoveryRequired || recoveryPending && !committed;
        state = recoveryPending ? State.RECOVERY : State.RESTORING;
        resume();
    }

    void resume() {
        // While the host cannot restore, the state stays RESTORING until resume is called again;
        // fields are cleared before host.restore so a reentrant call sees IDLE.
        if(state == State.RESTORING && host.canRestore()) {
            String destination = returnUrl;
            state = State.IDLE; token = null; returnUrl = null;
            host.restore(destination);
        }
    }

    void close() {
        if(state == State.PREPARING) try { host.evaluate(cancelScript(token)); } catch(RuntimeException ignored) {}
        if(state == State.CONNECTING || state == State.CANCELLING) host.cancelConnection();
        state = State.CLOSED; token = null;
    }

    static String prepareScript(String token) {
        return "(" + PREPARE_FUNCTION + ")('" + token + "')";
    }

    static String cancelScript(String token) {
        return "if(window.CrowBotAccount&&typeof window.CrowBotAccount.cancelNativeAccountHandoff==='function')"
            + "window.CrowBotAccount.cancelNativeAccountHandoff('" + token + "');";
    }
}
