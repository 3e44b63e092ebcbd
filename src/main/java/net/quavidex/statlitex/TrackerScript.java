package net.quavidex.statlitex;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds the {@code <script>} snippet emitted into every page footer by
 * {@link TrackerFooterProcessor}.
 *
 * <p>Attribute matrix:</p>
 *
 * <pre>
 * spa        dnt   output
 * ---------  ----  ------
 * on/unset   off   src; data-website-id; data-spa="true"; (no DNT attr); marker
 * on/unset   on    src; data-website-id; data-spa="true"; data-do-not-track="true"; marker
 * off        off   src; data-website-id; (no data-spa attr); (no DNT attr); marker
 * off        on    src; data-website-id; (no data-spa attr); data-do-not-track="true"; marker
 * </pre>
 */
public final class TrackerScript {

  /**
   * The source URL is fixed, and only the data attributes vary per site.
   */
  static final String TRACKER_URL = "https://www.statlitex.com/tracker.js";

  /**
   * Site-id pattern validator. Accepts lowercase alphanumeric ids of 8–32
   * chars.
   */
  static final Pattern SITE_ID = Pattern.compile("^[a-z0-9]{8,32}$");

  /** Attribute marking the {@code <script>} as emitted by this plugin. */
  static final String MARKER = "data-statlitex-plugin";

  private TrackerScript() {}

  /**
   * Returns the lowercased, whitespace-trimmed {@code websiteId} if it matches
   * {@link #SITE_ID}, else the empty string. Treats {@code null} as empty.
   */
  static String normalizeId(BasicSettings settings) {
    if (settings == null || settings.websiteId == null) {
      return "";
    }
    // Trims before lowercasing, so " AbCd1234 " becomes "abcd1234" and passes the pattern.
    String normalized = settings.websiteId.trim().toLowerCase(Locale.ROOT);
    // A 7-char id or one containing a hyphen yields "", which turns injection off.
    return SITE_ID.matcher(normalized).matches() ? normalized : "";
  }

  /**
   * Builds the tracker {@code <script>} tag for the given (already-normalized)
   * {@code websiteId} and {@code settings}. Caller must ensure the id passed
   * matches {@link #SITE_ID}; this method does not re-validate.
   */
  static String build(String websiteId, BasicSettings settings) {
    StringBuilder sb = new StringBuilder(256);
    // The id is appended unescaped. The attribute stays well-formed because a SITE_ID match holds
    // only [a-z0-9], never a quote or angle bracket.
    sb.append("<script defer src=\"").append(TRACKER_URL).append("\"")
      .append(" data-website-id=\"").append(websiteId).append("\"");
    // Emit data-spa unless SPA is explicitly off; null counts as on.
    if (!Boolean.FALSE.equals(settings.spa)) {
      sb.append(" data-spa=\"true\"");
    }
    // Emit do-not-track only when DNT-respect is explicitly on; null counts as off.
    if (Boolean.TRUE.equals(settings.respectDnt)) {
      sb.append(" data-do-not-track=\"true\"");
    }
    // The marker is appended last and unconditionally, whatever the spa and DNT settings are.
    sb.append(' ').append(MARKER).append("=\"1\"></script>");
    return sb.toString();
  }
}
