package games.crowbot.client;

/** Timing, ownership and depth-sample rules for native device sensing. */
final class DeviceSensePolicy {
    static final int BODY_MOTION_INTERVAL_MS = 40;
    /**
     * 40 ms is 40,000,000 ns.
     */
    private static final long BODY_MOTION_INTERVAL_NS = BODY_MOTION_INTERVAL_MS * 1_000_000L;

    private DeviceSensePolicy() {}

    /** Clamps a requested sensor interval to 100–5000 ms. */
    static int interval(int requested) {
        return Math.max(100, Math.min(5000, requested));
    }

    /** Body motion keeps its 40 ms interval; every other request is clamped. */
    static int interval(int requested, boolean bodyMotion) {
        // Only an exact 40 ms body-motion request skips the clamp. A body-motion request of 39
        // becomes 100.
        if(bodyMotion && requested == BODY_MOTION_INTERVAL_MS) return BODY_MOTION_INTERVAL_MS;
        return interval(requested);
    }

    /** Returns the next due time, or null while the current deadline has not been reached. */
    static Long nextBodyMotionDeadline(long now, Long last) {
        if(last == null) return now + BODY_MOTION_INTERVAL_NS;
        if(now < last) return null;
        // Skips any missed slots so the result is always after now. For example, with last = 0 and
        // now = 100 ms: completed = 100/40 + 1 = 3, giving 120 ms. When now == last, the result is
        // last + 40 ms.
        long completed = (now - last) / BODY_MOTION_INTERVAL_NS + 1L;
        return last + completed * BODY_MOTION_INTERVAL_NS;
    }

    static boolean owns(
        String sessionId,
        String requestId,
        String activeSessionId,
        String activeRequestId
    ) {
        // A null session or request id never owns, even when the active one is also null.
        return sessionId != null && sessionId.equals(activeSessionId)
            && requestId != null && requestId.equals(activeRequestId);
    }

    static boolean ownsGeneration(
        String sessionId,
        String requestId,
        long generation,
        String activeSessionId,
        String activeRequestId,
        long activeGeneration
    ) {
        return generation == activeGeneration && owns(sessionId, requestId, activeSessionId, activeRequestId);
    }

    /** Maps the 3-bit confidence above the 13-bit depth to 0..1; zero means full confidence. */
    static double depthConfidence(int value) {
        // For example, flags 1 gives 0.0, flags 2 gives 1/7 ≈ 0.14, and flags 7 gives 6/7.
        int flags = (value >>> 13) & 0x7;
        return flags == 0 ? 1.0 : (flags - 1) / 7.0;
    }

    static int depthMillimetres(int value) {
        // Low 13 bits, range 0..8191.
        return value & 0x1FFF;
    }
}
