package com.telralix.nexus.repository.nuget.internal;

import java.util.Date;
import java.util.LinkedHashMap;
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

  /**
   * The nuget attributes a stored package keeps, from its metadata (upper-cased names, as the nuspec and the V2
   * feeds give them); created, published and last updated are now.
   */
  public static Map<String, Object> toAttributes(final Map<String, String> data) {
    Map<String, Object> nuget = new LinkedHashMap<>();
    Date now = new Date();
    nuget.put("download_count", 0);
    nuget.put("version_download_count", 0);
    nuget.put("created", now);
    nuget.put("published", now);
    nuget.put("last_updated", now);
    nuget.put("authors", data.get("AUTHORS"));
    nuget.put("copyright", data.get("COPYRIGHT"));
    nuget.put("dependencies", data.get("DEPENDENCIES"));
    nuget.put("description", data.get("DESCRIPTION"));
    nuget.put("gallery_details_url", data.get("GALLERYDETAILSURL"));
    nuget.put("icon_url", data.get("ICONURL"));
    nuget.put("id", data.get("ID"));
    nuget.put("is_prerelease", isPrerelease(data));
    nuget.put("language", data.get("LANGUAGE"));
    nuget.put("license", data.get("LICENSE"));
    nuget.put("license_type", data.get("LICENSETYPE"));
    nuget.put("license_url", data.get("LICENSEURL"));
    nuget.put("location", data.get("LOCATION"));
    nuget.put("package_hash", data.get("PACKAGEHASH"));
    nuget.put("package_hash_algorithm", data.get("PACKAGEHASHALGORITHM"));
    nuget.put("package_size", data.get("PACKAGESIZE") == null ? null : Long.parseLong(data.get("PACKAGESIZE")));
    nuget.put("project_url", data.get("PROJECTURL"));
    nuget.put("release_notes", data.get("RELEASENOTES"));
    nuget.put("report_abuse_url", data.get("REPORTABUSEURL"));
    nuget.put("require_license_acceptance", Boolean.parseBoolean(data.get("REQUIRELICENSEACCEPTANCE")));
    nuget.put("summary", data.get("SUMMARY"));
    nuget.put("tags", data.get("TAGS"));
    nuget.put("title", data.get("TITLE"));
    nuget.put("version", normalizeVersion(data));
    nuget.put("min_client_version", data.get("MINCLIENTVERSION"));
    return nuget;
  }
}
