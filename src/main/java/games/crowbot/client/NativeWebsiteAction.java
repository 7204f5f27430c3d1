/*
 * Answers a "website.open" message from the page by asking the host to open the origin's root URL,
 * then replies with success or "browser_unavailable". The open runs in host.post. epoch and
 * generation let invalidate or a generation change drop a task that is already queued.
 * launchAllowed separately decides which launch intents are accepted.
 */
package games.crowbot.client;

import android.content.Intent;

final class NativeWebsiteAction {
    static final String BRIDGE = "CrowBotNativeWebsite";

    interface Host {
        long generation();

        boolean active();

        void post(Runnable task);

        void openWebsite(String url);
    }

    interface Reply {
        void complete(String requestId, boolean success, String error);
    }

    private final Host host;
    private final String origin;
    private long epoch;

    NativeWebsiteAction(String origin, Host host) {
        this.origin = origin;
        this.host = host;
    }

    static boolean launchAllowed(String mode, String action, String data) {
        if (data == null) {
            return action == null || Intent.ACTION_MAIN.equals(action);
        }
        return "hosted".equals(mode)
                && Intent.ACTION_VIEW.equals(action)
                && "crowbot://open".equals(data);
    }

    void receive(
            String sourceOrigin,
            boolean trusted,
            int version,
            String action,
            String requestId,
            int fieldCount,
            Reply reply
    ) {
        // Failing messages get no reply, unlike the version, action or field-count check below.
        if (!trusted || !origin.equals(sourceOrigin)
                || !host.active() || requestId == null
                || !requestId.matches("[A-Za-z0-9_-]{1,80}")) {
            return;
        }
        if (version != 1
                || !"website.open".equals(action)
                || fieldCount != 3) {
            complete(reply, requestId, false, "invalid_request");
            return;
        }
        long generation = host.generation();
        // invalidate increments epoch, so any task queued before that call skips itself.
        long expectedEpoch = epoch;
        host.post(() -> {
            if (epoch != expectedEpoch
                    || host.generation() != generation
                    || !host.active()) {
                return;
            }
            boolean success = false;
            try {
                // The URL is always origin plus "/", never anything taken from the message.
                host.openWebsite(origin + "/");
                success = true;
            } catch (RuntimeException ignored) {
            }
            complete(reply, requestId, success,
                    success ? null : "browser_unavailable");
        });
    }

    void invalidate() {
        epoch++;
    }

    private static void complete(
            Reply reply,
            String requestId,
            boolean success,
            String error
    ) {
        try {
            reply.complete(requestId, success, error);
        } catch (RuntimeException ignored) {
        }
    }
}
