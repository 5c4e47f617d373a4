package com.telralix.nexus.repository.nuget;

/**
 * What a blob being restored holds: a package stored through V2, a package stored through V3, or
 * V3 metadata.
 */
public enum NugetRestoreBlobType
{
  V2_BLOB_PACKAGE,
  V3_BLOB_PACKAGE,
  V3_BLOB_METADATA
}
