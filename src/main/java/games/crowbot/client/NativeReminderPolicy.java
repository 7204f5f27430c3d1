/*
 * Decides which sleep, wake, lab, care and update reminders a per-account configuration should
 * hold, and whether and on which channel a due reminder may be shown. Config and Reminder reject
 * malformed input at construction, so the static methods can rely on well-formed scopes, minutes,
 * zones and tokens. reconcile rebuilds the reminder list from the stored one and the current time,
 * reusing stored reminders whose due time or id still matches so their tokens survive. canDeliver,
 * alarm and channel then judge single reminders against the same Config.
 */
package games.crowbot.client;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class NativeReminderPolicy {
    record Config(String scope, String accountScope, String zone, int bedtime, int wake, int care, Map<String,Boolean> phone, long sleepCompletedAt, long labCompletedAt, long labDueAt, String labDueId, String sleepMode, String wakeMode) {
        Config(String scope, String accountScope, String zone, int bedtime, int wake, int care, Map<String,Boolean> phone, long sleepCompletedAt, long labCompletedAt, long labDueAt, String labDueId) {
            // The shorter constructor derives both modes: sleep is "notify" when the phone
            // "routine" flag is true and "off" otherwise, and wake is always "off".
            this(scope, accountScope, zone, bedtime, wake, care, phone, sleepCompletedAt, labCompletedAt, labDueAt, labDueId, Boolean.TRUE.equals(phone.get("routine")) ? "notify" : "off", "off");
        }
        Config {
            if (scope == null || !scope.matches("[a-f0-9]{64}") || accountScope == null || !accountScope.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("invalid_scope");
            // Called only to validate; an unknown zone id makes ZoneId.of throw before the
            // remaining checks run.
            ZoneId.of(zone);
            // Times are minutes of the day, 0 to 1439. phone must have exactly the five CATEGORIES
            // as keys, because a key set that contains them all and has the same size equals them.
            if (bedtime < 0 || bedtime > 1439 || wake < 0 || wake > 1439 || care < 0 || care > 1439 || sleepCompletedAt < 0 || labCompletedAt < 0 || labDueAt < 0 || !CATEGORIES.containsAll(phone.keySet()) || phone.size() != CATEGORIES.size() || labDueId == null || !labDueId.matches("[A-Za-z0-9:_-]{0,128}") || !Arrays.asList("off","notify","alarm").contains(sleepMode) || !Arrays.asList("off","notify","alarm").contains(wakeMode)) throw new IllegalArgumentException("invalid_schedule");
            // Copying into an unmodifiable map keeps later changes to the caller's map out of the
            // record.
            phone = Collections.unmodifiableMap(new HashMap<>(phone));
        }
    }

    record Reminder(String scope, String id, String kind, long dueAt, String token, boolean pending, boolean notified, boolean targetNotified) {
        Reminder(String scope, String id, String kind, long dueAt, String token, boolean pending, boolean notified) { this(scope,id,kind,dueAt,token,pending,notified,false); }
        Reminder {
            // The token must be a UUID in canonical lowercase form, because a string that parses
            // but prints differently fails the round-trip comparison.
            if (scope == null || !scope.matches("[a-f0-9]{64}") || !Arrays.asList("sleep","wake","lab","care","updates").contains(kind) || id == null || !id.matches("[A-Za-z0-9:_-]{1,160}") || dueAt < 0 || token == null || !UUID.fromString(token).toString().equals(token)) throw new IllegalArgumentException("invalid_reminder");
        }
        String category() { return kind.equals("sleep") || kind.equals("wake") || kind.equals("lab") ? "routine" : kind; }
        boolean dailyRoutine() { return kind.equals("sleep") || kind.equals("wake"); }
        /**
         * Daily routine reminders fire LEAD_MILLIS (five minutes) before their target, so a sleep
         * reminder due at 21:55 targets 22:00. Lab, care and update reminders target their due
         * time.
         */
        long targetAt() { return dailyRoutine() ? dueAt + LEAD_MILLIS : dueAt; }
        /**
         * Both copies mark the reminder pending and keep its id, token and due time, so the next
         * reconcile still recognises it.
         */
        Reminder due(boolean notified) { return new Reminder(scope,id,kind,dueAt,token,true,notified,targetNotified); }
        Reminder targetShown() { return new Reminder(scope,id,kind,dueAt,token,true,notified,true); }
    }

    static final List<String> CATEGORIES = Arrays.asList("routine", "care", "community", "updates", "support");
    static final int LEAD_MINUTES = 5; static final long LEAD_MILLIS = LEAD_MINUTES * 60_000L;

    static long nextWallTime(long now, String zone, int minute) {
        var tz = ZoneId.of(zone);
        var day = Instant.ofEpochMilli(now).atZone(tz).toLocalDate();
        var at = day.atTime(LocalTime.of(minute / 60, minute % 60)).atZone(tz).toInstant().toEpochMilli();
        // The result is strictly after now: with minute 1320 (22:00), a local now of 21:30 gives
        // today's 22:00, but a now of exactly 22:00 gives tomorrow's.
        return at > now ? at : day.plusDays(1).atTime(LocalTime.of(minute / 60, minute % 60)).atZone(tz).toInstant().toEpochMilli();
    }

    /**
     * Returns a new list ordered sleep, wake, lab, care, updates; stored reminders of other
     * scopes, or ones no rule below picks up, are left out.
     */
    static List<Reminder> reconcile(Config cfg, List<Reminder> existing, long now) {
        var next = new ArrayList<Reminder>();
        for (var kind : Arrays.asList("sleep", "wake")) {
            // The latest pending or already due occurrence is carried over, marked as due.
            existing.stream().filter(r -> r.scope().equals(cfg.scope()) && r.kind().equals(kind) && (r.pending() || r.dueAt() <= now) && (kind.equals("wake") || r.targetAt() > cfg.sleepCompletedAt())).max(Comparator.comparingLong(Reminder::dueAt)).ifPresent(r -> next.add(r.due(r.notified())));
            if (!enabled(cfg, kind)) continue;
            var routine = kind.equals("sleep") ? cfg.bedtime() : cfg.wake();
            var target = nextWallTime(now, cfg.zone(), routine);
            // Example: bedtime 22:00 and a local now of 21:30 give a target of 22:00 and a due
            // time of 21:55.
            var preliminary = target - LEAD_MILLIS;
            // If the carried-over occurrence already targets this time, schedule the following one.
            if (next.stream().anyMatch(r -> r.kind().equals(kind) && r.targetAt() == target)) preliminary = nextWallTime(target, cfg.zone(), routine) - LEAD_MILLIS;
            var dueAt = preliminary;
            // Reusing an unsent stored reminder with the same due time keeps its id and token
            // stable across repeated reconciles; otherwise a new one gets id kind:dueAt and a
            // random token.
            var current = existing.stream().filter(r -> r.scope().equals(cfg.scope()) && r.kind().equals(kind) && !r.pending() && r.dueAt() == dueAt).findFirst().orElse(null);
            next.add(current != null ? current : new Reminder(cfg.scope(), kind + ":" + dueAt, kind, dueAt, UUID.randomUUID().toString(), false, false));
        }
        // Reminders due before the last completion are ignored.
        for (var kind : Arrays.asList("lab", "care")) {
            var category = kind.equals("care") ? "care" : "routine";
            // Lab reminders count only when due after the last lab completion; care uses 0, so any
            // stored care reminder qualifies.
            long stopped = kind.equals("sleep") ? cfg.sleepCompletedAt() : kind.equals("lab") ? cfg.labCompletedAt() : 0;
            var current = existing.stream().filter(r -> r.scope().equals(cfg.scope()) && r.kind().equals(kind) && r.dueAt() > stopped).findFirst().orElse(null);
            if (!Boolean.TRUE.equals(cfg.phone().get(category))) {
                // With the category off, a lab notice that is pending or already due is still kept
                // and marked due, while care reminders are dropped.
                if (current != null && !kind.equals("care") && (current.pending() || current.dueAt() <= now)) next.add(current.due(current.notified()));
                continue;
            }
            // A pending notice is kept as it is.
            if (current != null && current.pending() && !kind.equals("care")) { next.add(current); continue; }
            if (kind.equals("lab")) {
                // A lab reminder needs a due time after the last completion and a nonempty due id.
                if (cfg.labDueAt() <= stopped || cfg.labDueAt() == 0 || cfg.labDueId().isEmpty()) continue;
                // The lab reminder's id is the configured due id, so a matching stored one is kept
                // even if its stored due time differs from labDueAt.
                if (current != null && current.id().equals(cfg.labDueId())) { next.add(current); continue; }
                next.add(new Reminder(cfg.scope(), cfg.labDueId(), kind, cfg.labDueAt(), UUID.randomUUID().toString(), false, false));
                continue;
            }
            var routine = kind.equals("sleep") ? cfg.bedtime() : cfg.care();
            if (current != null && current.dueAt() <= now && !kind.equals("care")) { next.add(current); continue; }
            // Care has no lead time: the reminder is due exactly at the next occurrence of the
            // care minute.
            var dueAt = nextWallTime(now, cfg.zone(), routine);
            next.add(current != null && current.dueAt() == dueAt ? current : new Reminder(cfg.scope(), kind + ":" + dueAt, kind, dueAt, UUID.randomUUID().toString(), false, false));
        }
        // Update reminders are not created here; the first stored one is passed through unchanged
        // while the updates category is on.
        if (Boolean.TRUE.equals(cfg.phone().get("updates"))) existing.stream().filter(r -> r.scope().equals(cfg.scope()) && r.kind().equals("updates")).findFirst().ifPresent(next::add);
        return next;
    }

    static boolean canDeliver(Config cfg, Reminder current, String token, long now, boolean checkoutOpen) {
        // Delivery needs a matching token, no earlier notification, a reached due time, an open
        // checkout and the kind still enabled; a null cfg gives false.
        return cfg != null && cfg.scope().equals(current.scope()) && current.token().equals(token) && !current.notified() && current.dueAt() <= now && checkoutOpen && enabled(cfg, current.kind());
    }

    static boolean enabled(Config cfg, String kind) {
        if (kind.equals("sleep")) return !cfg.sleepMode().equals("off");
        if (kind.equals("wake")) return !cfg.wakeMode().equals("off");
        // Lab follows the routine flag, care and updates use their own flags, and a kind missing
        // from phone reads null and gives false.
        return Boolean.TRUE.equals(cfg.phone().get(kind.equals("lab") ? "routine" : kind));
    }

    static boolean alarm(Config cfg, Reminder reminder) {
        // Alarm mode applies only to sleep and wake reminders still on the configured time, so one
        // left over from a changed bedtime is shown as a plain notice.
        return matchesRoutine(cfg, reminder) && (reminder.kind().equals("sleep") && cfg.sleepMode().equals("alarm") || reminder.kind().equals("wake") && cfg.wakeMode().equals("alarm"));
    }

    // True when a daily reminder's target falls exactly on the configured time of its day.
    static boolean matchesRoutine(Config cfg, Reminder reminder) {
        if (!reminder.dailyRoutine()) return false;
        var zone = ZoneId.of(cfg.zone());
        var minute = reminder.kind().equals("sleep") ? cfg.bedtime() : cfg.wake();
        // Example: bedtime 22:00 and a sleep reminder due at 21:55 give a target of 22:00 on its
        // local day, which matches; once bedtime moves to 23:00 it no longer does.
        return Instant.ofEpochMilli(reminder.targetAt()).atZone(zone).toLocalDate().atTime(java.time.LocalTime.of(minute / 60, minute % 60)).atZone(zone).toInstant().toEpochMilli() == reminder.targetAt();
    }

    static String channel(Config cfg, Reminder reminder) {
        // Only alarm-mode sleep or wake reminders get routine_alarm; every other reminder goes to
        // its category, so sleep, wake and lab fall under routine.
        return alarm(cfg, reminder) ? "routine_alarm" : reminder.category();
    }
}
