/*
 * Keeps a single stored reminder state for one account and creature scope in step with the
 * platform alarms that a Host supplies. Each public operation loads the stored State, checks that
 * it belongs to the caller's scope, and saves a replacement through the host. It then cancels the
 * host's alarms and re-arms them from that state. Delivery methods look reminders up by id and
 * token, so an alarm carrying an old token does nothing. The permissionRevision counter is shared
 * by every method that resets state, so a permission request that is still open loses its grant
 * once any of them runs.
 */
package games.crowbot.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class NativeReminderController {

    interface Host {

        boolean active();

        long now();

        long pageGeneration();

        State load();

        boolean save(State state);

        void cancel();

        void arm(NativeReminderPolicy.Reminder reminder);

        boolean show(NativeReminderPolicy.Reminder reminder);

        /**
         * By default, target alarms use the same display path as ordinary reminders.
         */
        default boolean showTarget(NativeReminderPolicy.Reminder reminder) {
            return show(reminder);
        }

        boolean permission(String category);

        void requestPermission(Consumer<Boolean> callback);
    }

    record State(
        NativeReminderPolicy.Config config,
        List<NativeReminderPolicy.Reminder> reminders
    ) {
        /**
         * The reminder list is copied into an unmodifiable list, so later changes to the caller's
         * list never reach stored state. A null list throws NullPointerException.
         */
        State {
            reminders = Collections.unmodifiableList(new ArrayList<>(reminders));
        }
    }

    private final Host host;
    /**
     * Bumped on every reset and on each permission request. A pending permission callback only
     * counts if the value is unchanged when it returns.
     */
    private long permissionRevision;

    NativeReminderController(Host host) {
        this.host = host;
    }

    boolean bindAccount(String account) {
        // Accounts must be exactly 64 lowercase hex characters. An empty or missing stored state
        // is accepted as is, with nothing saved.
        if (!host.active() || account == null || !account.matches("[a-f0-9]{64}")) {
            return false;
        }
        var current = host.load();
        // State saved for a different account is wiped before alarms are cancelled. If the wipe
        // fails, the alarms stay in place and the call reports false.
        if (current != null && !current.config().accountScope().equals(account)) {
            if (!host.save(null)) {
                return false;
            }
            permissionRevision++;
            host.cancel();
        }
        return true;
    }

    boolean bindCreature(String account, String creature) {
        // Only the creature id is format-checked here. The account is only compared with the
        // stored accountScope.
        if (!host.active() || creature == null || !creature.matches("[a-f0-9]{64}")) {
            return false;
        }
        var current = host.load();
        if (current == null) {
            return true;
        }
        // A mismatched account is refused instead of reset, unlike bindAccount.
        if (!current.config().accountScope().equals(account)) {
            return false;
        }
        if (current.config().scope().equals(creature)) {
            return true;
        }
        if (!host.save(null)) {
            return false;
        }
        permissionRevision++;
        host.cancel();
        return true;
    }

    boolean configure(NativeReminderPolicy.Config next) {
        if (!host.active()) {
            return false;
        }
        var current = host.load();
        // Existing reminders carry over only when both scope and accountScope are unchanged.
        // Otherwise the policy rebuilds the list from an empty base.
        var base = current != null
            && current.config().scope().equals(next.scope())
            && current.config().accountScope().equals(next.accountScope())
            ? current.reminders()
            : List.<NativeReminderPolicy.Reminder>of();
        if (current != null) {
            // Reminders whose schedule inputs changed get a fresh token so stale alarms are ignored.
            base = base.stream().map(reminder -> {
                if (
                    reminder.kind().equals("sleep")
                        && (!current.config().sleepMode().equals(next.sleepMode())
                            || current.config().bedtime() != next.bedtime())
                    || reminder.kind().equals("wake")
                        && (!current.config().wakeMode().equals(next.wakeMode())
                            || current.config().wake() != next.wake())
                    || reminder.dailyRoutine()
                        && !current.config().zone().equals(next.zone())
                ) {
                    // Example: if bedtime moves, a sleep reminder keeps its id and dueAt but gets
                    // a new token. A later deliver(id, oldToken) then finds no match and returns.
                    return new NativeReminderPolicy.Reminder(
                        reminder.scope(),
                        reminder.id(),
                        reminder.kind(),
                        reminder.dueAt(),
                        UUID.randomUUID().toString(),
                        reminder.pending(),
                        reminder.notified(),
                        reminder.targetNotified()
                    );
                }
                return reminder;
            }).collect(Collectors.toList());
        }
        var state = new State(next, NativeReminderPolicy.reconcile(next, base, host.now()));
        if (!host.save(state)) {
            return false;
        }
        // Saving first means alarms are only touched once the new state is stored. Cancelling
        // before arming drops alarms that were set for the old config.
        permissionRevision++;
        host.cancel();
        arm(state);
        return true;
    }

    /**
     * Unlike the bind methods, this runs even when the host is inactive. It clears storage when
     * nothing is stored as well.
     */
    boolean revoke(String scope) {
        var current = host.load();
        if (current != null && !current.config().scope().equals(scope)) {
            return false;
        }
        if (!host.save(null)) {
            return false;
        }
        permissionRevision++;
        host.cancel();
        return true;
    }

    boolean revokeAccount(String account) {
        var current = host.load();
        if (current != null && !current.config().accountScope().equals(account)) {
            return false;
        }
        if (!host.save(null)) {
            return false;
        }
        permissionRevision++;
        host.cancel();
        return true;
    }

    boolean updateAvailable(String scope, String id) {
        var current = host.load();
        if (
            !host.active()
                || current == null
                || !current.config().scope().equals(scope)
                || !Boolean.TRUE.equals(current.config().phone().get("updates"))
                || id == null
                || !id.matches("[A-Za-z0-9:_-]{1,128}")
        ) {
            return false;
        }
        // A repeated id is treated as already handled: true is returned and nothing is saved or
        // shown.
        if (current.reminders().stream().anyMatch(
            reminder -> reminder.kind().equals("updates") && reminder.id().equals(id)
        )) {
            return true;
        }
        // Any earlier updates reminder is dropped, so at most one updates reminder is kept, due
        // immediately.
        var next = new ArrayList<>(
            current.reminders().stream()
                .filter(reminder -> !reminder.kind().equals("updates"))
                .collect(Collectors.toList())
        );
        var reminder = new NativeReminderPolicy.Reminder(
            scope,
            id,
            "updates",
            host.now(),
            UUID.randomUUID().toString(),
            false,
            false
        );
        next.add(reminder);
        if (!host.save(new State(current.config(), next))) {
            return false;
        }
        // Delivered right away with its new token, through the same checks as an alarm-triggered
        // delivery.
        deliver(reminder.id(), reminder.token());
        return true;
    }

    void permission(String scope, Consumer<Boolean> callback) {
        var current = host.load();
        if (
            !host.active()
                || current == null
                || !current.config().scope().equals(scope)
                || Arrays.asList("sleep", "wake", "lab", "care", "updates").stream()
                    .noneMatch(kind -> NativeReminderPolicy.enabled(current.config(), kind))
        ) {
            callback.accept(false);
            return;
        }
        // Example: a request opens at revision 3. If configure runs before the callback, the
        // revision becomes 4, so the callback compares 3 with 4 and reports false.
        var revision = ++permissionRevision;
        var generation = host.pageGeneration();
        host.requestPermission(granted -> {
            var state = host.load();
            // A grant only counts if nothing changed while the request was open.
            var valid = granted
                && revision == permissionRevision
                && generation == host.pageGeneration()
                && host.active()
                && state != null
                && state.config().scope().equals(scope);
            if (valid) {
                arm(state);
            }
            callback.accept(valid);
        });
    }

    /**
     * Runs when an alarm fires. An id/token pair that no longer matches, a reminder not yet due,
     * or one already notified in either form is ignored.
     */
    void deliver(String id, String token) {
        var current = host.load();
        if (current == null) {
            return;
        }
        var reminder = current.reminders().stream()
            .filter(value -> value.id().equals(id) && value.token().equals(token))
            .findFirst()
            .orElse(null);
        if (
            reminder == null
                || reminder.dueAt() > host.now()
                || reminder.notified()
                || reminder.targetNotified()
        ) {
            return;
        }
        // Permission is decided before anything is saved, using the host's permission for the
        // reminder's own category.
        var permitted = NativeReminderPolicy.canDeliver(
            current.config(),
            reminder,
            token,
            host.now(),
            host.permission(reminder.category())
        );
        // The reminder is saved in its pre-show form before the host shows it, so a failed save
        // stops delivery before anything appears. Matching uses object identity, which only works
        // because the reminder was taken from this same list.
        var pending = current.reminders().stream()
            .map(value -> value == reminder ? value.due(false) : value)
            .collect(Collectors.toList());
        if (!host.save(new State(current.config(), pending))) {
            return;
        }
        if (permitted && host.show(reminder)) {
            pending = current.reminders().stream()
                .map(value -> value == reminder ? value.due(true) : value)
                .collect(Collectors.toList());
            if (!host.save(new State(current.config(), pending))) {
                return;
            }
        }
        // Care and daily-routine reminders are reconciled against the current time and re-armed
        // after each delivery. Other kinds stay as saved.
        if (reminder.kind().equals("care") || reminder.dailyRoutine()) {
            var state = new State(
                current.config(),
                NativeReminderPolicy.reconcile(
                    current.config(),
                    pending,
                    host.now()
                )
            );
            if (host.save(state)) {
                arm(state);
            }
        }
    }

    /**
     * Handles the second, target-time alarm, which only daily-routine reminders have. It needs
     * both the policy's alarm check and the routine_alarm permission.
     */
    void deliverTarget(String id, String token) {
        var current = host.load();
        if (current == null) {
            return;
        }
        var reminder = current.reminders().stream()
            .filter(value ->
                value.dailyRoutine()
                    && value.id().equals(id)
                    && value.token().equals(token)
            )
            .findFirst()
            .orElse(null);
        if (
            reminder == null
                || reminder.targetAt() > host.now()
                || reminder.targetNotified()
                || !NativeReminderPolicy.alarm(current.config(), reminder)
                || !host.permission("routine_alarm")
        ) {
            return;
        }
        // The due state is rewritten with the existing notified flag before showing. This persists
        // the reminder without changing whether its main notification was shown.
        var pending = current.reminders().stream()
            .map(value ->
                value == reminder ? value.due(value.notified()) : value
            )
            .collect(Collectors.toList());
        if (!host.save(new State(current.config(), pending))) {
            return;
        }
        if (host.showTarget(reminder)) {
            pending = current.reminders().stream()
                .map(value -> value == reminder ? value.targetShown() : value)
                .collect(Collectors.toList());
            if (!host.save(new State(current.config(), pending))) {
                return;
            }
        }
        // The list is reconciled and re-armed even when the host declined to show the target.
        var state = new State(
            current.config(),
            NativeReminderPolicy.reconcile(
                current.config(),
                pending,
                host.now()
            )
        );
        if (host.save(state)) {
            arm(state);
        }
    }

    /**
     * Rebuilds alarms from stored state, for example after they were lost. It reconciles with the
     * current time and then cancels before arming so nothing is armed twice.
     */
    void restore() {
        var current = host.load();
        if (current == null) {
            return;
        }
        var state = new State(
            current.config(),
            NativeReminderPolicy.reconcile(
                current.config(),
                current.reminders(),
                host.now()
            )
        );
        if (!host.save(state)) {
            return;
        }
        host.cancel();
        arm(state);
    }

    /**
     * Each reminder gets at most one host.arm call. The due alarm takes priority, and the target
     * alarm is only considered when the due alarm is not armed.
     */
    private void arm(State state) {
        for (var reminder : state.reminders()) {
            var enabled = NativeReminderPolicy.enabled(
                state.config(),
                reminder.kind()
            );
            var due = enabled && !reminder.pending() && !reminder.notified()
                && host.permission(reminder.category());
            // A target alarm is only armed while its time is still in the future and the
            // routine_alarm permission is held.
            var target = !due
                && enabled
                && reminder.dailyRoutine()
                && !reminder.targetNotified()
                && reminder.targetAt() > host.now()
                && NativeReminderPolicy.alarm(state.config(), reminder)
                && host.permission("routine_alarm");
            if (due || target) {
                host.arm(reminder);
            }
        }
    }
}
