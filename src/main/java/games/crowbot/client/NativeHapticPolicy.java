/*
 * Validates a vibration pattern, plays it through a Driver, and tracks which owner holds the
 * haptics until the scheduled end or a cancel. waveform checks the pattern and prepends a zero.
 * Playback.play then checks busy, listener and driver state, sums the segments into a duration,
 * and schedules an ending task that releases ownership and reports 'completed'. Only one owner
 * holds playback at a time, and retired records the last owner released.
 */
package games.crowbot.client;

final class NativeHapticPolicy {
    static final int MAX_SEGMENTS = 64;
    static final long MAX_DURATION_MS = 2200L;

    interface Scheduler {
        void after(Runnable task, long delayMs);
        void remove(Runnable task);
    }

    interface Driver {
        String unavailableReason();
        void play(long[] segments);
        void cancel();
    }

    interface Listener<T> {
        boolean current(T owner);
        void ended(T owner, String reason);
    }

    static final class Result {
        final boolean available;
        final boolean started;
        final long durationMs;
        final String reason;

        Result(boolean available, boolean started, long durationMs, String reason) {
            this.available = available;
            this.started = started;
            this.durationMs = durationMs;
            this.reason = reason;
        }
    }

    static final class Playback<T> {
        private final Driver driver;
        private final Scheduler scheduler;
        private final Listener<T> listener;
        private T owner;
        private T retired;
        private Runnable ending;

        Playback(Driver driver, Scheduler scheduler, Listener<T> listener) {
            this.driver = driver;
            this.scheduler = scheduler;
            this.listener = listener;
        }

        T owner() {
            return owner;
        }

        T retired() {
            return retired;
        }

        /**
         * Null means available; a throwing driver is reported as unavailable instead of failing
         * the call.
         */
        String unavailableReason() {
            try {
                return driver.unavailableReason();
            } catch (RuntimeException failure) {
                return "haptics-unavailable";
            }
        }

        /**
         * Checks run in order: invalid pattern, busy, inactive owner, unavailable driver; only
         * busy reports available as true.
         */
        Result play(T owner, long[] pattern) {
            final long[] segments;
            try {
                segments = waveform(pattern);
            } catch (IllegalArgumentException invalid) {
                return new Result(false, false, 0L, invalid.getMessage());
            }
            if (this.owner != null) {
                return new Result(true, false, 0L, "haptics-busy");
            }
            if (!listener.current(owner)) {
                return new Result(false, false, 0L, "haptics-inactive");
            }
            String unavailable = unavailableReason();
            if (unavailable != null) {
                return new Result(false, false, 0L, unavailable);
            }
            long duration = 0L;
            for (long segment : segments) {
                duration += segment;
            }
            this.owner = owner;
            // The owner check makes a stale ending, fired after a cancel and a new play, a no-op.
            ending = () -> {
                if (this.owner != owner) {
                    return;
                }
                this.owner = null;
                retired = owner;
                ending = null;
                listener.ended(owner, "completed");
            };
            try {
                driver.play(segments);
                scheduler.after(ending, duration);
                return new Result(true, true, duration, "");
            } catch (RuntimeException failure) {
                boolean owned = true;
                try {
                    driver.cancel();
                    owned = false;
                } catch (RuntimeException ignored) {
                    // The vibration may still run; release ownership once it would have ended.
                    try {
                        scheduler.after(ending, duration);
                    } catch (RuntimeException alsoIgnored) {
                    }
                } finally {
                    if (!owned) {
                        this.owner = null;
                        retired = owner;
                        ending = null;
                    }
                }
                return new Result(
                    true,
                    false,
                    0L,
                    failure instanceof SecurityException
                        ? "haptics-permission-denied"
                        : "haptics-failed"
                );
            }
        }

        /**
         * Returns true when nothing plays, and false when the driver refuses to stop, leaving
         * owner and the scheduled ending untouched. On success the ending task is unscheduled
         * before the listener hears reason.
         */
        boolean cancel(String reason) {
            T current = owner;
            if (current == null) {
                return true;
            }
            try {
                driver.cancel();
            } catch (RuntimeException failure) {
                return false;
            }
            Runnable end = ending;
            if (end != null) {
                scheduler.remove(end);
            }
            ending = null;
            owner = null;
            retired = current;
            listener.ended(current, reason);
            return true;
        }
    }

    /**
     * Returns a copy shifted one slot right with slot 0 left at zero, so the pattern's even
     * entries, which count as vibration, sit at odd positions. For {100, 50, 200} it returns {0,
     * 100, 50, 200}, a total of 350 ms.
     */
    static long[] waveform(long[] pattern) {
        if (pattern == null || pattern.length == 0 || pattern.length > MAX_SEGMENTS) {
            throw new IllegalArgumentException("haptics-invalid-pattern");
        }
        long[] waveform = new long[pattern.length + 1];
        long duration = 0L;
        boolean hasVibration = false;
        for (int index = 0; index < pattern.length; index++) {
            long segment = pattern[index];
            // Bounding each segment and the running sum by MAX_DURATION_MS keeps the total within
            // 2200 ms, so the sum in play cannot overflow.
            if (segment < 0L || segment > MAX_DURATION_MS) {
                throw new IllegalArgumentException("haptics-invalid-pattern");
            }
            duration += segment;
            if (duration > MAX_DURATION_MS) {
                throw new IllegalArgumentException("haptics-invalid-pattern");
            }
            waveform[index + 1] = segment;
            hasVibration = hasVibration || index % 2 == 0 && segment > 0L;
        }
        // A pattern such as {0, 300} is refused: its only even entry is zero, so nothing would
        // vibrate.
        if (!hasVibration) {
            throw new IllegalArgumentException("haptics-empty-pattern");
        }
        return waveform;
    }
}
