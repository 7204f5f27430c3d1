/*
 * Replaces the two account session cookies as one unit through an asynchronous Store. start
 * snapshots the current pair, then writes the browser cookie and then the account cookie, and
 * finally flushes and reads back to confirm both values. Any refused write, exception, mismatch or
 * cancel rewrites the written cookies in reverse order to their snapshot values, then verifies
 * again; a failed rollback reports RECOVERY_REQUIRED. Store callbacks drive each next step, and
 * finish passes at most one result to the Terminal.
 */
package games.crowbot.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class CookieCommitTransaction {
    static final String BROWSER = "crowbot_session", ACCOUNT = "crowbot_account_session";

    enum Result { COMMITTED, CANCELLED, FAILED, RECOVERY_REQUIRED }
    interface Completion { void complete(boolean completed); }
    interface Terminal { void complete(Result result); }
    interface Store {
        Map<String, String> snapshot();
        default void beforeFirstWrite() {}
        void write(String cookie, Completion completion);
        void flush();
        String read();
    }

    private final Store store;
    private final Map<String, String> desired;
    private final boolean secure;
    private final Terminal terminal;
    private final AtomicBoolean cancelled = new AtomicBoolean(), finished = new AtomicBoolean();
    private final Map<String, String> original = new LinkedHashMap<String, String>();
    private final List<String> written = new ArrayList<String>();
    private int index; private boolean rollbackFailed;

    CookieCommitTransaction(Store store, Map<String, String> desired, boolean secure, Terminal terminal) {
        this.store = store; this.desired = new LinkedHashMap<String, String>(desired);
        this.secure = secure; this.terminal = terminal;
        // The desired map must hold exactly the two session names, each as a cookie string whose
        // first segment is name=value.
        if(!desired.containsKey(BROWSER) || !desired.containsKey(ACCOUNT) || desired.size()!=2)
            throw new IllegalArgumentException("Both account cookies are required");
    }

    void start() {
        try {
            Map<String, String> all = store.snapshot();
            // Any other name fails the run before anything is written; a missing name is kept as
            // null, which rollback later turns into a deletion.
            for(String name : all.keySet()) if(!BROWSER.equals(name) && !ACCOUNT.equals(name))
                throw new IllegalArgumentException("Unexpected cookie snapshot");
            original.put(BROWSER, all.get(BROWSER));
            original.put(ACCOUNT, all.get(ACCOUNT));
        } catch(RuntimeException failed) { finish(Result.FAILED); return; }
        // cancel only sets a flag, so it takes effect at checkpoints: before the first write,
        // around each write and after verification.
        if(cancelled.get()) { finish(Result.CANCELLED); return; }
        try { store.beforeFirstWrite(); } catch(RuntimeException failed) { finish(Result.FAILED); return; }
        writeNext();
    }

    void cancel() { cancelled.set(true); }

    private void writeNext() {
        if(cancelled.get()) { rollback(); return; }
        // index counts writes whose callback has run, and a refusal goes straight to rollback, so
        // reaching 2 means both writes were accepted.
        if(index == 2) {
            Map<String, String> result;
            try { store.flush(); result = pairs(store.read()); }
            catch(RuntimeException failed) { rollback(); return; }
            // For a desired "crowbot_session=abc; Path=/", the read-back pairs must map
            // crowbot_session to "abc".
            if(!value(desired.get(BROWSER)).equals(result.get(BROWSER)) || !value(desired.get(ACCOUNT)).equals(result.get(ACCOUNT))) { rollback(); return; }
            if(cancelled.get()) { rollback(); return; }
            finish(Result.COMMITTED);
            return;
        }
        final String name = index == 0 ? BROWSER : ACCOUNT;
        final AtomicBoolean callback = new AtomicBoolean();
        // The name is recorded before the write so that rollback also restores a cookie whose
        // write failed partway.
        written.add(name);
        try { store.write(desired.get(name), accepted -> {
            // Only the first of a completion or a thrown exception advances the run, so a repeated
            // callback cannot write or roll back twice.
            if(!callback.compareAndSet(false, true)) return;
            index++;
            if(accepted && !cancelled.get()) writeNext(); else rollback();
        }); }
        catch(RuntimeException failed) { if(callback.compareAndSet(false, true)) rollback(); }
    }

    private void rollback() {
        if(written.isEmpty()) { finish(cancelled.get() ? Result.CANCELLED : Result.FAILED); return; }
        rollbackAt(written.size() - 1);
    }

    private void rollbackAt(final int position) {
        // Once every entry is restored, the store is read back; an originally absent cookie must
        // now be missing, and any difference marks the rollback as failed.
        if(position < 0) {
            try {
                store.flush();
                Map<String, String> result = pairs(store.read());
                for(String name : written) {
                    String expected = original.get(name)==null ? null : value(original.get(name));
                    if(!equal(expected, result.get(name))) rollbackFailed = true;
                }
            } catch(RuntimeException failed) { rollbackFailed = true; }
            finish(rollbackFailed ? Result.RECOVERY_REQUIRED : (cancelled.get() ? Result.CANCELLED : Result.FAILED));
            return;
        }
        String name = written.get(position);
        // An absent original is removed with an expiring cookie, e.g. with secure set:
        // crowbot_account_session=; Max-Age=0; Path=/; HttpOnly; Secure.
        String restore = original.get(name)==null ? deletion(name) : original.get(name);
        final AtomicBoolean callback = new AtomicBoolean();
        try { store.write(restore, accepted -> {
            if(!callback.compareAndSet(false, true)) return;
            // A refused restore is noted, but the walk still continues to earlier cookies.
            if(!accepted) rollbackFailed = true;
            rollbackAt(position - 1);
        }); }
        catch(RuntimeException failed) { if(callback.compareAndSet(false, true)) { rollbackFailed = true; rollbackAt(position - 1); } }
    }

    private String deletion(String name) { return name+"=; Max-Age=0; Path=/; HttpOnly"+(secure?"; Secure":""); }

    private void finish(Result result) {
        if(finished.compareAndSet(false, true)) terminal.complete(result);
    }

    private static String value(String cookie) {
        // "crowbot_session=abc; Path=/" gives first segment "crowbot_session=abc" and returns
        // "abc"; no name before '=' throws.
        int semicolon = cookie.indexOf(';');
        String first = (semicolon < 0 ? cookie : cookie.substring(0, semicolon)).trim();
        int equals = first.indexOf('=');
        if(equals <= 0) throw new IllegalArgumentException("Invalid cookie representation");
        return first.substring(equals + 1).trim();
    }

    private static boolean equal(String left, String right) { return left == null ? right == null : left.equals(right); }

    static Map<String, String> pairs(String value) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // "a=1; b=2" gives a→1 and b→2; fragments without '=' or starting with '=' are skipped,
        // and a later duplicate overwrites.
        if(value == null || value.isEmpty()) return result;
        for(String fragment : value.split(";")) {
            int equals = fragment.indexOf('=');
            if(equals > 0) result.put(fragment.substring(0, equals).trim(), fragment.substring(equals + 1).trim());
        }
        return result;
    }
}
