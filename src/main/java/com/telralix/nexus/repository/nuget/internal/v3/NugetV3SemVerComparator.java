/*
 * Compares version strings after dropping everything from the first "+". The rest is split at the
 * first "-" into a release part and a prerelease label, and each is compared dot part by dot part.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.Comparator;

/**
 * Orders versions as SemVer 2 does: numbers part by part, a release after its prereleases, prerelease labels
 * part by part (numeric parts by value and before alphanumeric ones); build metadata is not compared.
 */
public class NugetV3SemVerComparator
    implements Comparator<String>
{
  /**
   * Holds no state, so one shared instance serves every caller.
   */
  public static final NugetV3SemVerComparator INSTANCE = new NugetV3SemVerComparator();

  @Override
  public int compare(final String a, final String b) {
    String[] left = a.split("\\+", 2)[0].split("-", 2);
    String[] right = b.split("\\+", 2)[0].split("-", 2);
    int result = compareParts(left[0].split("\\."), right[0].split("\\."), true);
    if (result != 0) {
      return result;
    }
    // Only one side has a label here, and that side sorts first: "1.0.0-beta" against "1.0.0"
    // gives -1.
    if (left.length != right.length) {
      return left.length < right.length ? 1 : -1;
    }
    return left.length == 1 ? 0 : compareParts(left[1].split("\\."), right[1].split("\\."), false);
  }

  private static int compareParts(final String[] left, final String[] right, final boolean missingIsZero) {
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      // In the release part a missing part counts as zero, so "1.0" equals "1.0.0" but is below
      // "1.0.1". In a label the shorter one sorts first, so "beta" is below "beta.1".
      if (i >= left.length || i >= right.length) {
        if (missingIsZero) {
          String present = i < left.length ? left[i] : right[i];
          int sign = i < left.length ? 1 : -1;
          if (!isNumber(present) || Long.parseLong(present) != 0) {
            return sign;
          }
          continue;
        }
        return i >= left.length ? -1 : 1;
      }
      int result = comparePart(left[i], right[i]);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  /**
   * Numeric parts compare by value, so "2" is below "10". A numeric part sorts before an
   * alphanumeric one, and two alphanumeric parts compare ignoring case.
   */
  private static int comparePart(final String left, final String right) {
    boolean leftNumber = isNumber(left);
    boolean rightNumber = isNumber(right);
    if (leftNumber && rightNumber) {
      return Long.compare(Long.parseLong(left), Long.parseLong(right));
    }
    if (leftNumber != rightNumber) {
      return leftNumber ? -1 : 1;
    }
    return left.compareToIgnoreCase(right);
  }

  private static boolean isNumber(final String part) {
    return !part.isEmpty() && part.chars().allMatch(Character::isDigit);
  }
}
