/*
 * Picks a session id for the current process token. start reuses the stored session id only when
 * the stored process token equals the current one and the stored id is a canonical UUID; otherwise
 * it creates a new random UUID.
 */
package games.crowbot.client;

import java.util.UUID;

final class NativeUpdateSession {
    static final String PROCESS_STATE_KEY = "crowbot.update.run.process";
    static final String SESSION_STATE_KEY = "crowbot.update.run.session";

    final String processToken;
    final String sessionId;

    private NativeUpdateSession(String processToken, String sessionId) {
        this.processToken = processToken;
        this.sessionId = sessionId;
    }

    static NativeUpdateSession start(
            String processToken,
            String storedProcessToken,
            String storedSessionId
    ) {
        if (!validId(processToken)) {
            throw new IllegalArgumentException("Invalid process identity");
        }
        boolean sameProcess = processToken.equals(storedProcessToken)
                && validId(storedSessionId);
        return new NativeUpdateSession(
                processToken,
                sameProcess ? storedSessionId : UUID.randomUUID().toString());
    }

    private static boolean validId(String value) {
        if (value == null) return false;
        try {
            // The round trip rejects non-canonical forms that fromString accepts, such as
            // uppercase hex.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
