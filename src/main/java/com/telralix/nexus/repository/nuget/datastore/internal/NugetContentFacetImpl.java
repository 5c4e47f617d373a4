/*
 * Stores and finds a NuGet repository's packages and metadata as components and assets. Lookups by
 * id and version go through findComponents, which browses every component and keeps those whose
 * name equals the id ignoring case; findComponent then picks the first whose version matches
 * ignoring case, and get, findAsset and delete build on that. Writes ingest the payload into a
 * temporary blob with the package hash algorithms, attach it to the asset from packageAsset or
 * save it at a metadata path, and mark the asset cached from the payload.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.utils.FormatAttributesUtils;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A NuGet repository's packages in the datastore-style storage: a component per id and version, with the
 * package at the asset /{id}/{version}; ids and versions are matched without regard to case.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class NugetContentFacetImpl
    extends ContentFacetSupport
    implements NugetContentFacet
{
  @Override
  public Optional<Content> get(final String packageId, final String packageVersion) throws IOException {
    return findAsset(packageId, packageVersion).map(FluentAsset::download);
  }

  @Override
  public Content put(final String packageId, final String packageVersion, final Payload content) throws IOException {
    return putPackage(packageId, packageVersion, content).download();
  }

  @Override
  public FluentAsset putPackage(final String packageId, final String packageVersion, final Payload content)
      throws IOException
  {
    // The temporary blob is closed once the block ends, whether attach succeeds or throws.
    try (TempBlob blob = blobs().ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      return packageAsset(packageId, packageVersion).attach(blob).markAsCached(content);
    }
  }

  /**
   * A new component gets its id and version, a new asset its prerelease flag and a download count of 0.
   */
  @Override
  public FluentAsset packageAsset(final String packageId, final String packageVersion) {
    // An existing component found ignoring case is reused, so its stored casing wins: a call for
    // foo/1.0.0 when Foo/1.0.0 exists yields the asset path /Foo/1.0.0, not a second component.
    FluentComponent component = findComponent(packageId, packageVersion).orElseGet(() -> {
      FluentComponent created = components().name(packageId).version(packageVersion).getOrCreate();
      FormatAttributesUtils.setFormatAttributes(created, Map.of("id", packageId, "version", packageVersion));
      return created;
    });
    FluentAssetBuilder asset = assets().path("/" + new NugetPackageCoords(component.name(), component.version()))
        .component(component);
    // The prerelease flag comes from the version passed in, e.g. 1.0.0-beta gives true and 1.0.0
    // gives false; an asset that is found already keeps its attributes.
    return asset.find().orElseGet(() -> {
      FluentAsset created = asset.save();
      FormatAttributesUtils.setFormatAttributes(created, Map.of(
          "is_prerelease", NugetDataUtils.isPrerelease(Map.of("VERSION", packageVersion)),
          "version_download_count", 0));
      return created;
    });
  }

  @Override
  public FluentAsset putMetadata(final String path, final Content content) throws IOException {
    try (TempBlob blob = blobs().ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      // Metadata assets are saved at the given path with no component attached.
      return assets().path(path).blob(blob).save().markAsCached(content);
    }
  }

  @Override
  public Optional<FluentAsset> findAsset(final String path) {
    return assets().path(path).find();
  }

  @Override
  public Optional<Content> download(final FluentAsset asset) {
    return Optional.ofNullable(asset.download());
  }

  @Override
  public Optional<FluentAsset> getServiceIndex() {
    return findAsset(NugetAssetUtils.INDEX_NAME_ASSET_PATH);
  }

  @Override
  public boolean delete(final String packageId, final String packageVersion) throws IOException {
    Optional<FluentComponent> component = findComponent(packageId, packageVersion);
    // Deletes every asset of the matched component; the result tells only whether a component was
    // found, not whether each delete took effect.
    component.ifPresent(found -> found.assets().forEach(FluentAsset::delete));
    return component.isPresent();
  }

  @Override
  public Collection<FluentComponent> findComponents(final String filter) {
    // Reads all of the repository's components on each call, so the cost grows with the
    // repository; an empty result means no id matched.
    return browseComponents().stream().filter(component -> component.name().equalsIgnoreCase(filter))
        .collect(Collectors.toList());
  }

  @Override
  public Optional<FluentComponent> findComponent(final String packageId, final String packageVersion) {
    return findComponents(packageId).stream()
        .filter(component -> component.version().equalsIgnoreCase(packageVersion)).findFirst();
  }

  @Override
  public Optional<FluentAsset> findAsset(final String packageId, final String packageVersion) {
    // Returns the first asset the component lists, and is empty when the component is missing or
    // has no assets.
    return findComponent(packageId, packageVersion).flatMap(component -> component.assets().stream().findFirst());
  }
}
