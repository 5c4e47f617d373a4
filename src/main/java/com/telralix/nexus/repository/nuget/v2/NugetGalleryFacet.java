package com.telralix.nexus.repository.nuget.v2;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.NugetPackageException;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.Content;

/**
 * A repository's NuGet packages as the V2 gallery serves them.
 */
@Facet.Exposed
public interface NugetGalleryFacet
    extends Facet
{
  /**
   * Stores a package from its nuspec metadata (upper-cased names, as NugetPackageUtils reads them) and its
   * bytes.
   */
  Content put(Map<String, String> metadata, TempBlob tempBlob) throws IOException, NugetPackageException;

  /**
   * Stores a package from its metadata and a blob already in the blob store.
   */
  Content putHardlink(Map<String, String> metadata, AssetBlob assetBlob) throws IOException;

  /**
   * Stores or updates the component and asset of a package from its metadata alone.
   */
  void putMetadata(Map<String, String> metadata);

  /**
   * The package's bytes, or null when there is no such package.
   */
  @Nullable
  Content get(String id, String version) throws IOException;

  /**
   * Deletes the package; false when there is no such package.
   */
  boolean delete(String id, String version) throws IOException;
}
