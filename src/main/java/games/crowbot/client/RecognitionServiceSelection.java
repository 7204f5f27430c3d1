/*
 * Picks a recognition service component from the available list, preferring the configured one and
 * otherwise taking the first, and records why.
 */
package games.crowbot.client;

import java.util.List;

final class RecognitionServiceSelection {
  private RecognitionServiceSelection() {}

  static String choose(String configured, List<String> available) {
    return select(configured, available).component;
  }

  /**
   * A null or empty list yields no component with reason unavailable; a configured value that is
   * absent from the list falls back to the first entry.
   */
  static Choice select(String configured, List<String> available) {
    if (available == null || available.isEmpty()) return new Choice(configured, null, "unavailable");
    if (configured != null && available.contains(configured)) return new Choice(configured, configured, "configured");
    return new Choice(configured, available.get(0), "available-first");
  }

  static final class Choice {
    final String configured;
    final String component;
    final String reason;

    Choice(String configured, String component, String reason) {
      this.configured = configured;
      this.component = component;
      this.reason = reason;
    }
  }
}
