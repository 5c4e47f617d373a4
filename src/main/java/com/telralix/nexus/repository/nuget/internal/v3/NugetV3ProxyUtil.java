package com.telralix.nexus.repository.nuget.internal.v3;

/**
 * URL and path helpers shared by the NuGet V3 facets.
 */
public final class NugetV3ProxyUtil
{
  private NugetV3ProxyUtil() {
  }

  /**
   * The value without its leading and trailing slashes.
   */
  public static String trimSlashes(final String value) {
    int start = 0;
    int end = value.length();
    while (start < end && value.charAt(start) == '/') {
      start++;
    }
    while (end > start && value.charAt(end - 1) == '/') {
      end--;
    }
    return value.substring(start, end);
  }

  /**
   * Joins the parts with single slashes; the first part keeps its leading slashes (a scheme or a root).
   */
  public static String joinPath(final String... parts) {
    StringBuilder path = new StringBuilder(parts[0].replaceAll("/+$", ""));
    for (int i = 1; i < parts.length; i++) {
      path.append('/').append(trimSlashes(parts[i]));
    }
    return path.toString();
  }
}
