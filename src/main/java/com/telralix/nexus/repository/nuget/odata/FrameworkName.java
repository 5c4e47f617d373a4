/*
 * Value type for a target framework. Its identifier compares ignoring case, while version and
 * profile compare exactly.
 */
package com.telralix.nexus.repository.nuget.odata;

import java.util.Objects;

/**
 * A target framework: its identifier (such as ".NETFramework"), version and profile.
 */
public class FrameworkName
{
  public static final FrameworkName UNSUPPORTED = new FrameworkName("Unsupported", "0.0", "");

  private final String identifier;

  private final String version;

  private final String profile;

  public FrameworkName(final String identifier, final String version, final String profile) {
    this.identifier = identifier;
    this.version = version;
    this.profile = profile;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getVersion() {
    return version;
  }

  public String getProfile() {
    return profile;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof FrameworkName)) {
      return false;
    }
    FrameworkName that = (FrameworkName) o;
    return identifier.equalsIgnoreCase(that.identifier) && Objects.equals(version, that.version)
        && Objects.equals(profile, that.profile);
  }

  @Override
  public int hashCode() {
    // Lower-cases the identifier so that names equal under equals, such as ".NETFramework" and
    // ".netframework", hash alike. The identifier must not be null here or in equals.
    return Objects.hash(identifier.toLowerCase(), version, profile);
  }
}
