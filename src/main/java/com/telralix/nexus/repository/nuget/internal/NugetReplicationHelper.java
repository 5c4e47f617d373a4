/*
 * Opens the blob's stream, lets NugetPackageUtils parse the package metadata from it, and builds
 * the coordinates from the "ID" entry and the version that NugetDataUtils normalizes from the
 * metadata and then checks.
 */
package com.telralix.nexus.repository.nuget.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import org.sonatype.nexus.blobstore.api.Blob;

/**
 * The id and normalized version of a replicated package, read from the nuspec inside its blob.
 */
@Named
@Singleton
public class NugetReplicationHelper
{
  public NugetPackageCoords getMetadata(final Blob blob) {
    // The stream is closed on every path, including both failures below.
    try (InputStream in = blob.getInputStream()) {
      Map<String, String> metadata = NugetPackageUtils.packageMetadata(in);
      return new NugetPackageCoords(metadata.get("ID"), NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(metadata)));
    }
    catch (IOException e) {
      // Read failures are rethrown unchecked, so callers need not declare IOException.
      throw new UncheckedIOException(e);
    }
    catch (NugetPackageException e) {
      // Content that does not parse as a package becomes IllegalArgumentException, keeping the
      // parser's message and cause.
      throw new IllegalArgumentException("Not a NuGet package: " + e.getMessage(), e);
    }
  }
}
