package com.telralix.nexus.repository.nuget.datastore;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Exposed facet that reads and writes NuGet content keyed by package id and version.
 */
@Facet.Exposed
public interface NugetContentFacet
    extends ContentFacet
{
  Optional<Content> get(String packageId, String packageVersion) throws IOException;

  Content put(String packageId, String packageVersion, Payload content) throws IOException;

  /**
   * Returns a boolean result instead of throwing for the delete outcome.
   */
  boolean delete(String packageId, String packageVersion) throws IOException;

  Collection<FluentComponent> findComponents(String filter);

  Optional<FluentComponent> findComponent(String packageId, String packageVersion);

  Optional<FluentAsset> findAsset(String packageId, String packageVersion);

  /**
   * The asset at the path, e.g. /index.json.
   */
  Optional<FluentAsset> findAsset(String path);

  /**
   * The asset's content; empty when it holds no blob.
   */
  Optional<Content> download(FluentAsset asset);

  FluentAsset putPackage(String packageId, String packageVersion, Payload content) throws IOException;

  /**
   * The package's asset, created with its component when missing.
   */
  FluentAsset packageAsset(String packageId, String packageVersion);

  /**
   * Stores a metadata document (service index, registrations, versions, ...) at its path.
   */
  FluentAsset putMetadata(String path, Content content) throws IOException;

  /**
   * The stored service index of a proxy.
   */
  Optional<FluentAsset> getServiceIndex();
}
