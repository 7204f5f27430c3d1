/*
 * Decides whether the native toolbar shows by tracking the page's URL through navigation.
 * beginNavigation resets the state, a commit records the URL, and history changes update it only
 * after a commit. A failure freezes the URL until the next navigation.
 */
package games.crowbot.client;

import java.net.URI;

final class NativePagePresentation {
    private final InstallationPolicy policy;
    private String documentUrl;
    private boolean failed;

    NativePagePresentation(InstallationPolicy policy) {
        this.policy = policy;
    }

    void beginNavigation() {
        documentUrl = null;
        failed = false;
    }

    void documentCommitted(String url) {
        if (!failed) {
            documentUrl = url;
        }
    }

    void historyChanged(String url) {
        if (documentUrl != null && !failed) {
            documentUrl = url;
        }
    }

    void documentFailed() {
        failed = true;
    }

    /**
     * Fullscreen always hides the toolbar; otherwise debug mode, a failed load, or a page outside
     * the listed internal paths shows it.
     */
    boolean showToolbar(boolean debugToolbar, boolean fullscreen) {
        return !fullscreen && (
            debugToolbar || failed || !isCreatureDocument(documentUrl)
        );
    }

    private boolean isCreatureDocument(String url) {
        if (!policy.isInternal(url)) return false;
        String path = URI.create(url).getRawPath();
        return path == null || path.isEmpty() || "/".equals(path)
            || "/index.html".equals(path) || "/v3/next".equals(path)
            || "/v3/next.html".equals(path)
            || "/v3/body-controls".equals(path)
            || "/v3/body-controls.html".equals(path);
    }
}
