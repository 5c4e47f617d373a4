package com.telralix.nexus.repository.nuget.v3;

/**
 * The kinds of NuGet V3 assets a request can address; routes tag the request context with one.
 */
public enum AssetKind
{
  SERVICE_INDEX,
  REGISTRATION_INDEX,
  REGISTRATION_PAGE,
  REGISTRATION_LEAF,
  REGISTRATION_PAGE_LEAF_CATALOG,
  CONTENT,
  MANIFEST,
  PACKAGE,
  VERSIONS,
  REPOSITORY_SIGNATURES,
  REPOSITORY_SIGNATURES_CERTIFICATES
}
