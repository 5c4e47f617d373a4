/*
 * Gives the data store's NuGet registrations facet its storage hooks by overriding methods of
 * NugetRegistrationsFacet. Components and their "nuget" format attributes are read through
 * NugetContentFacet. Registration index JSON is read from and written to repository assets through
 * ContentFacet, and every asset path gets a leading slash before lookup or save. Component events
 * arrive asynchronously from the event bus. Only events for this facet's own repository delete the
 * stored index, so afterwards getCachedRegistrationIndex finds nothing for that package.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsFacet;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;

import java.io.InputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.event.component.ComponentEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * NuGet {@link org.sonatype.nexus.repository.Facet} for managing registrations JSON.
 */
@Named
public class NugetRegistrationsFacetImpl
    extends NugetRegistrationsFacet
    implements EventAware.Asynchronous
{
  /**
   * The mapper goes to the superclass, which supplies the mapper field used below to parse cached
   * indexes.
   */
  @Inject
  public NugetRegistrationsFacetImpl(final ObjectMapper mapper) {
    super(mapper);
  }

  /**
   * Wraps the name, version and nuget attributes of every component with the package id. A
   * component with no asset maps to null, and the nonNull filter drops it, so the list can be
   * shorter than the lookup result or empty.
   */
  @Override
  protected Collection<NugetRegistrationsFacet.ComponentContainer> getComponents(final String packageId) {
    NugetContentFacet facet = getRepository().facet(NugetContentFacet.class);

    return facet.findComponents(packageId)
        .stream()
        .map(component -> {
          Optional<NestedAttributesMap> formatAttributesOptional = getFormatAttributes(component);

          if (!formatAttributesOptional.isPresent()) {
            // Without a first asset there are no format attributes to report, so the filter below
            // removes this entry.
            return null;
          }

          NestedAttributesMap attributes = formatAttributesOptional.get();

          return new NugetRegistrationsFacet.ComponentContainer(
              component.name(),
              component.version(),
              attributes);
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * A found component with no asset maps to null, which Optional.map turns into empty, so it looks
   * the same to callers as a missing component.
   */
  @Override
  protected Optional<NugetRegistrationsFacet.ComponentContainer> getComponent(final NugetPackageCoords coords) {
    NugetContentFacet facet = getRepository().facet(NugetContentFacet.class);

    return facet.findComponent(coords.getId(), coords.getVersion())
        .map(component -> {
          Optional<NestedAttributesMap> formatAttributesOptional = getFormatAttributes(component);

          if (!formatAttributesOptional.isPresent()) {
            return null;
          }

          NestedAttributesMap attributes = formatAttributesOptional.get();

          return new NugetRegistrationsFacet.ComponentContainer(
              component.name(),
              component.version(),
              attributes);
        });
  }

  /**
   * Finds the index asset for the package and parses its content as RegistrationIndex.
   */
  @Override
  protected Optional<RegistrationIndex> getCachedRegistrationIndex(final String packageId) {
    Repository repository = getRepository();
    ContentFacet facet = repository.facet(ContentFacet.class);

    return facet.assets()
        .path(StringUtils.prependIfMissing(registrationIndexName(packageId), "/"))
        .find()
        .map(asset -> {
          // Try-with-resources closes the stream on both success and failure.
          try (InputStream is = asset.download().openInputStream()) {
            return mapper.readValue(is, RegistrationIndex.class);
          }
          catch (Exception e) {
            // A read or parse failure is logged and turned into null, which becomes
            // Optional.empty, the same result as when no index is stored.
            log.warn("Unable to read cached registration index for package: {} in repository: {}",
                packageId, repository.getName(), e);
            return null;
          }
        });
  }

  /**
   * Ingests the payload into a temporary blob hashed with the NuGet algorithms, then saves an
   * asset at the slash-prefixed path that points to that blob. The temp blob is closed only after
   * the save, when the block exits.
   */
  @Override
  protected void storePayload(final Payload payload, final String assetPath) {
    Repository repository = getRepository();
    ContentFacet facet = repository.facet(ContentFacet.class);

    try (TempBlob blob = facet.blobs().ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      facet.assets()
          .path(StringUtils.prependIfMissing(assetPath, "/"))
          .blob(blob)
          .save();
    }
  }

  /**
   * Takes the nuget attributes of whichever asset assets() streams first, and is empty when the
   * component has no asset.
   */
  protected Optional<NestedAttributesMap> getFormatAttributes(final FluentComponent fluentComponent) {
    return fluentComponent.assets().stream().findFirst().map(asset -> asset.attributes("nuget"));
  }

  /**
   * Guava may call this method for several events at once because of AllowConcurrentEvents. An
   * event without a repository, or from a repository with another name, is ignored.
   */
  @AllowConcurrentEvents
  @Subscribe
  public void invalidateCachedRegistrationIndexOnComponentEvent(final ComponentEvent event) {
    boolean shouldInvalidate = event.getRepository()
        .map(Repository::getName)
        .map(name -> name.equals(getRepository().getName()))
        .orElse(false);

    if (shouldInvalidate) {
      ContentFacet facet = getRepository().facet(ContentFacet.class);
      // The path is built the same way as in getCachedRegistrationIndex, so the same asset is
      // found. Nothing happens if no index is stored.
      facet.assets().path(StringUtils.prependIfMissing(registrationIndexName(event.getComponent().name()), "/")).find()
          .ifPresent(FluentAsset::delete);
    }
  }
}
