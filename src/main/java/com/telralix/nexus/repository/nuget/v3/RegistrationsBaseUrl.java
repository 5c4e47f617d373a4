/*
 * Three registration resource types, one per protocol version a client may look for, all served
 * under the same /v3/registration base.
 */
package com.telralix.nexus.repository.nuget.v3;

/**
 * Service index resource types for package registrations (index, pages, leaves).
 */
public enum RegistrationsBaseUrl
    implements NugetServiceType
{
  /**
   * Sharing the path means any of the three types leads a client to the same registration routes;
   * the index facet adds a trailing slash to each.
   */
  REGISTRATIONS_BASE_URL("RegistrationsBaseUrl", "/v3/registration"),
  REGISTRATIONS_BASE_URL_3_0_0_BETA("RegistrationsBaseUrl/3.0.0-beta", "/v3/registration"),
  REGISTRATIONS_BASE_URL_3_0_0_RC("RegistrationsBaseUrl/3.0.0-rc", "/v3/registration");

  private final String type;

  private final String path;

  RegistrationsBaseUrl(final String type, final String path) {
    this.type = type;
    this.path = path;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getPath() {
    return path;
  }
}
