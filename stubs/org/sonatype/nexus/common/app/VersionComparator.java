// Stand-in for the host's API: orders version strings part by part, numbers numerically; a
// pre-release ("1.0.0-beta") comes before its release ("1.0.0").
package org.sonatype.nexus.common.app;

import java.util.Comparator;

public class VersionComparator
    implements Comparator<String>
{
  public static final VersionComparator INSTANCE = new VersionComparator();

  @Override
  public int compare(final String a, final String b) {
    String[] left = split(a);
    String[] right = split(b);
    int result = compareParts(left[0].split("\\."), right[0].split("\\."));
    if (result != 0) {
      return result;
    }
    if (left[1] == null || right[1] == null) {
      return left[1] == null ? (right[1] == null ? 0 : 1) : -1;
    }
    return compareParts(left[1].split("[.-]"), right[1].split("[.-]"));
  }

  /**
   * The release part and the pre-release part (or null); build metadata after '+' is ignored.
   */
  private static String[] split(final String version) {
    int plus = version.indexOf('+');
    String v = plus < 0 ? version : version.substring(0, plus);
    int dash = v.indexOf('-');
    return dash < 0 ? new String[]{v, null} : new String[]{v.substring(0, dash), v.substring(dash + 1)};
  }

  private static int compareParts(final String[] left, final String[] right) {
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      String l = i < left.length ? left[i] : "0";
      String r = i < right.length ? right[i] : "0";
      boolean ln = l.matches("\\d+");
      boolean rn = r.matches("\\d+");
      int result = ln && rn ? new java.math.BigInteger(l).compareTo(new java.math.BigInteger(r))
          : ln ? -1 : rn ? 1 : l.compareToIgnoreCase(r);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
