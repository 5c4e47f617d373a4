package com.telralix.nexus.repository.nuget.datastore.internal.v3.packagemetadata;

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

import lombok.SneakyThrows;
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
 * Listens asynchronously for component events so that a stored registration index is dropped once
 * any version of its package changes.
 */
@Named
public class NugetRegistrationsFacetImpl
    extends NugetRegistrationsFacet
    implements EventAware.Asynchronous
{
  @Inject
  public NugetRegistrationsFacetImpl(final ObjectMapper mapper) {
    super(mapper);
  }

  /**
   * Finds all components by name and converts them to the internal {@link ComponentContainer} record
   * @param packageId id of the package that components represent
   * @return a non-null collection of {@link ComponentContainer} records representing all the versions of a package
   */
  @Override
  protected Collection<ComponentContainer> getComponents(final String packageId) {
    NugetContentFacet contentFacet = getRepository().facet(NugetContentFacet.class);

    // Components with no asset carry no "nuget" attributes; they map to null and are filtered out,
    // so the result is never null but may be empty.
    return contentFacet.findComponents(packageId).stream()
        .map(component -> {
      Optional<NestedAttributesMap> formatAttributesOptional = getFormatAttributes(component);

      if (!formatAttributesOptional.isPresent()) {
        return null;
      }

      NestedAttributesMap attributes = formatAttributesOptional.get();

      ComponentContainer componentContainer = new ComponentContainer(
          component.name(),
          component.version(),
          attributes);

      return componentContainer;
    }).filter(Objects::nonNull)
    .collect(Collectors.toList());
  }

  /**
   * Finds the component by name and version and converts it to the internal {@link ComponentContainer} record
   * @param coords {@link NugetPackageCoords} representing the component that should be returned
   * @return an optional {@link ComponentContainer} record representing the component
   */
  @Override
  protected Optional<ComponentContainer> getComponent(final NugetPackageCoords coords) {
    NugetContentFacet contentFacet = getRepository().facet(NugetContentFacet.class);

    // Returning null inside Optional.map yields an empty Optional, so a component without assets
    // is reported as absent.
    return contentFacet.findComponent(coords.getId(), coords.getVersion())
        .map(component -> {
          Optional<NestedAttributesMap> formatAttributesOptional = getFormatAttributes(component);

          if (!formatAttributesOptional.isPresent()) {
            return null;
          }

          NestedAttributesMap attributes = formatAttributesOptional.get();

          ComponentContainer componentContainer = new ComponentContainer(
              component.name(),
              component.version(),
              attributes);

          return componentContainer;
        });
  }

  /**
   * Returns a cached registration index if available, otherwise empty
   * @param packageId id of the package the registration index represents
   * @return empty unless a registration index is saved representing the passed package id
   */
  @Override
  protected Optional<RegistrationIndex> getCachedRegistrationIndex(final String packageId) {
    Repository repository = getRepository();
    ContentFacet contentFacet = repository.facet(ContentFacet.class);

    // Paths always get a leading "/" here, in storePayload and in the event handler, so all three
    // address the same asset.
    Optional<FluentAsset> assetOptional = contentFacet.assets()
        .path(StringUtils.prependIfMissing(registrationIndexName(packageId), "/"))
        .find();

    return assetOptional.map(asset -> {
      try (InputStream inputStream = asset.download().openInputStream()) {
        return mapper.readValue(inputStream, RegistrationIndex.class);
      } catch (Exception e) {
        log.warn("Unable to read cached registration index for package: {} in repository: {}", packageId, repository.getName(), e);
        return null;
      }
    });
  }

  /**
   * Saves a payload to a location within the repository
   * @param payload the contents to place in an asset
   * @param contentName the name of the asset to save the payload to
   */
  @Override
  @SneakyThrows
  protected void storePayload(final Payload payload, final String contentName) {
    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);

    // The temp blob is closed after the asset is saved; the save must happen inside this block
    // while the blob is still open.
    try (TempBlob tempBlob = contentFacet.blobs().ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      contentFacet.assets().path(StringUtils.prependIfMissing(contentName, "/")).blob(tempBlob).save();
    }
  }

  /**
   * Returns the "nuget" attributes of the first asset of the fluent component representing a single version of a package
   * @param fluentComponent representation of a single version of a package
   * @return the "nuget" attributes containing metadata about a specific package and version
   */
  protected Optional<NestedAttributesMap> getFormatAttributes(FluentComponent fluentComponent) {
    // Only whichever asset the stream yields first is consulted; other assets of the same version
    // are ignored.
    return fluentComponent.assets()
        .stream()
        .findFirst()
        .map(asset -> asset.attributes("nuget"));
  }

  /**
   * May run concurrently on several events at once; deleting an asset that is already gone leaves
   * find() empty and does nothing.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void invalidateCachedRegistrationIndexOnComponentEvent(ComponentEvent event) {
    // Events from other repositories, or events with no repository, are ignored.
    if (event.getRepository()
        .map(Repository::getName)
        .map(name -> name.equals(getRepository().getName()))
        .orElse(false)) {
      ContentFacet contentFacet = getRepository().facet(ContentFacet.class);

      Optional<FluentAsset> asset = contentFacet.assets()
          .path(StringUtils.prependIfMissing(registrationIndexName(event.getComponent().name()), "/")).find();
      // Any component event for the package removes the stored index, so a later lookup no longer
      // finds a cached one.
      asset.ifPresent(FluentAsset::delete);
    }
  }
}
