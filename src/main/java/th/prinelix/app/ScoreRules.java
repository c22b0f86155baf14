/*
 * Pure checks on match ids, score strings and timing windows, shared by the alert code.
 */
package th.prinelix.app;

final class ScoreRules {
  static final long WINDOW = 4L * 60 * 60 * 1000;
  static final long MINUTE = 60_000L;
  static boolean validId(String id) {
    return id != null && id.matches("e:[0-9]{6,12}|h:[a-zA-Z0-9_-]{1,64}");
  }
  static boolean valid(String score) {
    return score != null && score.matches("[0-9]{1,2}-[0-9]{1,2}");
  }
  /**
   * A match is near from 15 minutes before kickoff until WINDOW (4 hours) after it.
   */
  static boolean near(long at, long now) {
    return at >= now - WINDOW && at <= now + 15 * MINUTE;
  }
  static boolean changed(String old, String now) {
    return valid(old) && valid(now) && !old.equals(now);
  }
  static String target(String id) {
    if (!validId(id)) return "/favorites/";
    // "e:" ids open a match page; the others open the live page focused on that id.
    return id.startsWith("e:") ? "/match/" + id.substring(2) + "/"
      : "/live/?focus=" + id.substring(2);
  }
}
