package com.telralix.nexus.repository.nuget.internal;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Versions of NuGet package metadata: normalized as NuGet does, checked, and told prerelease or release.
 */
public final class NugetDataUtils
{
  private static final Pattern VERSION =
      Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?(-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?$");

  private NugetDataUtils() {
  }

  /**
   * The normalized VERSION of the metadata, or the version as given when it is no NuGet version.
   */
  public static String normalizeVersion(final Map<String, String> data) {
    String version = data.get("VERSION");
    return version == null ? null : buildNormalizeVersion(version).orElse(version);
  }

  /**
   * The version as NuGet normalizes it: three numbers without leading zeros, a fourth only when it isn't
   * zero, the prerelease label kept and the build metadata dropped; empty when it is no NuGet version.
   */
  public static Optional<String> buildNormalizeVersion(final String version) {
    Matcher matcher = VERSION.matcher(version.trim());
    if (!matcher.matches()) {
      return Optional.empty();
    }
    StringBuilder normalized = new StringBuilder();
    for (int group = 1; group <= 3; group++) {
      String number = matcher.group(group);
      normalized.append(group > 1 ? "." : "").append(number == null ? 0 : Long.parseLong(number));
    }
    if (matcher.group(4) != null && Long.parseLong(matcher.group(4)) != 0) {
      normalized.append('.').append(Long.parseLong(matcher.group(4)));
    }
    if (matcher.group(5) != null) {
      normalized.append(matcher.group(5));
    }
    return Optional.of(normalized.toString());
  }

  /**
   * The version, when it is a NuGet version; otherwise an IllegalArgumentException.
   */
  public static String checkVersion(final String version) {
    checkArgument(version != null && buildNormalizeVersion(version).isPresent(), "Invalid version: %s", version);
    return version;
  }

  /**
   * Whether the metadata's version has a prerelease label.
   */
  public static boolean isPrerelease(final Map<String, String> data) {
    String version = normalizeVersion(data);
    return version != null && version.contains("-");
  }
}
