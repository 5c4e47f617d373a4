package com.telralix.nexus.repository.nuget.internal.v3.packagemetadata;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;

/**
 * The URLs of a repository's registration resources, and the tags of a package as a list.
 */
public final class NugetRegistrationsUtils
{
  private static final String REGISTRATION_PATH = "/v3/registration/";

  private NugetRegistrationsUtils() {
  }

  /**
   * The registration leaf of an id and version: {repository}/v3/registration/{id}/{version}.json.
   */
  public static String registrationPageLeafId(final String repositoryUrl, final String id, final String version) {
    return joinPath(repositoryUrl, REGISTRATION_PATH, id, version + ".json");
  }

  /**
   * The registration index that a page belongs to: {repository}/v3/registration/{id}/index.json.
   */
  public static String registrationPageParent(final String repositoryUrl, final String id) {
    return joinPath(repositoryUrl, REGISTRATION_PATH, id.toLowerCase(), "index.json");
  }

  /**
   * The tags of a nuspec, which separates them by spaces (and some packages by commas).
   */
  public static List<String> parseTags(final String tags) {
    return Arrays.stream(tags.split("[\\s,]+")).filter(tag -> !tag.isEmpty()).collect(Collectors.toList());
  }
}
