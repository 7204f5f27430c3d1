/*
 * Tracks one speech request by session, request id and generation, and can be ended once, after
 * which it neither accepts nor owns anything.
 */
package games.crowbot.client;

/** Pure-Java speech admission state. */
final class SpeechOperation {
    final String sessionId;
    final String requestId;
    final long generation;
    private boolean ended;
    SpeechOperation(String sessionId, String requestId, long generation) {
        this.sessionId = sessionId; this.requestId = requestId; this.generation = generation;
    }
    boolean accepts(long expected, boolean sameSession, boolean interrupted) {
        return !ended && generation == expected && sameSession && !interrupted;
    }
    boolean owns(String candidate) { return !ended && sessionId.equals(candidate); }
    /**
     * Only the first call returns true; later calls see ended and return false.
     */
    boolean finish() { if (ended) return false; ended = true; return true; }
}
