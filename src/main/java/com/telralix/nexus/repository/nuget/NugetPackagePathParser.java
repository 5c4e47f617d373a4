package com.telralix.nexus.repository.nuget;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.matchers.token.TokenParser;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The package coordinates of a package path, /{id}/{version} (with or without the leading slash).
 */
@Component
@Qualifier("nuget")
public class NugetPackagePathParser
{
  private static final TokenParser PACKAGE_PATH = new TokenParser("/{id}/{version}");

  /**
   * The coordinates, or null when the path is no package path.
   */
  @Nullable
  public NugetPackageCoords parsePath(final String path) {
    Map<String, String> tokens = PACKAGE_PATH.parse(path.startsWith("/") ? path : "/" + path);
    return tokens == null ? null : new NugetPackageCoords(tokens.get("id"), tokens.get("version"));
  }
}
