/*
 * Stores and serves NuGet packages for a hosted repository through the content facet. put stamps
 * the current time onto a copy of the metadata, gets or creates a component keyed by id and
 * normalized version, saves the blob onto that component's first asset (or a new one), and copies
 * the metadata into the asset's "nuget" attributes. putMetadata records metadata without a blob,
 * and putContent can attach a blob only after such a component and asset exist. Reads, deletes,
 * cache info and single OData entries look packages up by id and version, while feed and count
 * return no entries.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.internal.v2.NugetGalleryFacetSupport;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.odata.ODataTemplates;
import com.telralix.nexus.repository.nuget.odata.ODataUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.transaction.TransactionalDeleteBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Facet for gallery operations on hosted repository.
 */
@Named("hosted")
public class NugetHostedGalleryFacet
    extends NugetGalleryFacetSupport
{
  /**
   * Put Nuget package.
   */
  @Override
  @Guarded(by = "STARTED")
  public Content put(final Map<String, String> metadata, final TempBlob data)
      throws IOException, NugetPackageException
  {
    // Null metadata or blob throws NullPointerException before anything is stored.
    Preconditions.checkNotNull(metadata);
    Preconditions.checkNotNull(data);

    // Work on a copy so the caller's map never gains the timestamp keys.
    Map<String, String> enhancedMetadata = new HashMap<>(metadata);

    // One timestamp is formatted once and reused, so CREATED, LASTUPDATED and PUBLISHED carry
    // identical values.
    String now = ODataFeedUtils.datetime(DateTime.now().getMillis());

    enhancedMetadata.put("CREATED", now);
    enhancedMetadata.put("LASTUPDATED", now);
    enhancedMetadata.put("PUBLISHED", now);

    return createOrUpdatePackageAndContents(enhancedMetadata, data);
  }


  /**
   * The component must exist first so the asset can be linked to it; passing null content
   * attributes skips last_modified and cache marking.
   */
  private Content createOrUpdatePackageAndContents(final Map<String, String> enhancedMetadata, final TempBlob data) {
    FluentComponent component = createOrUpdateComponent(enhancedMetadata);
    return createOrUpdateAssetAndContents(component, data, enhancedMetadata, null);
  }

  private FluentComponent createOrUpdateComponent(final Map<String, String> enhancedMetadata) {
    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);

    String name = enhancedMetadata.get("ID");
    // The normalized version is used both for the component and for the "version" coordinate, so
    // later lookups see a single form.
    String version = NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(enhancedMetadata));

    // getOrCreate makes a repeated put of the same id and version reuse the existing component
    // rather than adding a duplicate.
    FluentComponent component = contentFacet.components().name(name).version(version).getOrCreate();

    // Component coordinates are rebuilt from this metadata on every call; keys missing from the
    // metadata go in as null values.
    Map<String, String> coordinates = Maps.newHashMap();
    coordinates.put("id", name);
    coordinates.put("package_hash", enhancedMetadata.get("PACKAGEHASH"));
    coordinates.put("package_hash_algorithm", enhancedMetadata.get("PACKAGEHASHALGORITHM"));
    coordinates.put("title", enhancedMetadata.get("TITLE"));
    coordinates.put("version", version);
    component.withAttribute("nuget", coordinates);
    return component;
  }

  private Content createOrUpdateAssetAndContents(
      final FluentComponent component,
      final TempBlob data,
      final Map<String, String> enhancedMetadata,
      @Nullable final AttributesMap contentAttributes)
  {
    ContentFacet contentFacet = getRepository().facet(ContentFacet.class);
    // Default path for a component that has no asset yet, derived only from the component's name
    // and version.
    String assetPath = "/" + new NugetPackageCoords(component.name(), component.version()).toString();

    // The first existing asset of the component is reused, at its own path, or a new one is saved at
    // assetPath; either way the blob in data is attached to it.
    FluentAsset asset = contentFacet.assets()
        .path(component.assets().stream().findFirst().map(FluentAsset::path).orElse(assetPath))
        .component(component)
        .blob(data)
        .save();
    // When called from doPutContent the metadata is null, so the asset's existing "nuget"
    // attributes are left as they were.
    updateAssetMetadata(asset, enhancedMetadata);

    if (Objects.nonNull(contentAttributes)) {
      // An existing last_modified is kept; otherwise the current time is written into the caller's
      // attributes map.
      if (!contentAttributes.contains("last_modified")) {
        contentAttributes.set("last_modified", DateTime.now());
      }

      // The asset is marked as cached only when the content carries a CacheInfo.
      CacheInfo cacheInfo = contentAttributes.get(CacheInfo.class);
      if (Objects.nonNull(cacheInfo)) {
        asset.markAsCached(cacheInfo);
      }
    }

    // Returns the content of the asset just saved, now backed by the new blob.
    return asset.download();
  }

  /**
   * Starts from a copy of the asset's current "nuget" attributes, so keys not overwritten below
   * survive; nothing is written until the final withAttribute call. A missing or non-numeric
   * PACKAGESIZE makes Long.parseLong throw NumberFormatException, so no attribute is stored at
   * all.
   */
  void updateAssetMetadata(final FluentAsset asset, @Nullable final Map<String, String> data) {
    if (data != null) {
      HashMap<String, Object> nugetKey = Maps.newHashMap(asset.attributes("nuget").backing());
      setDerivedAttributes(data, nugetKey);
      nugetKey.put("authors", data.get("AUTHORS"));
      nugetKey.put("copyright", data.get("COPYRIGHT"));
      nugetKey.put("dependencies", data.get("DEPENDENCIES"));
      nugetKey.put("description", data.get("DESCRIPTION"));
      nugetKey.put("gallery_details_url", data.get("GALLERYDETAILSURL"));
      nugetKey.put("icon_url", data.get("ICONURL"));
      nugetKey.put("id", data.get("ID"));
      nugetKey.put("is_prerelease", NugetDataUtils.isPrerelease(data));
      nugetKey.put("language", data.get("LANGUAGE"));
      nugetKey.put("license", data.get("LICENSE"));
      nugetKey.put("license_type", data.get("LICENSETYPE"));
      nugetKey.put("license_url", data.get("LICENSEURL"));
      nugetKey.put("location", data.get("LOCATION"));
      nugetKey.put("package_hash", data.get("PACKAGEHASH"));
      nugetKey.put("package_hash_algorithm", data.get("PACKAGEHASHALGORITHM"));
      nugetKey.put("package_size", Long.parseLong(data.get("PACKAGESIZE")));
      nugetKey.put("project_url", data.get("PROJECTURL"));
      nugetKey.put("release_notes", data.get("RELEASENOTES"));
      nugetKey.put("report_abuse_url", data.get("REPORTABUSEURL"));
      // Boolean.parseBoolean yields true only for "true" in any case; null or any other text gives
      // false.
      nugetKey.put("require_license_acceptance",
          Boolean.parseBoolean(data.get("REQUIRELICENSEACCEPTANCE")));
      nugetKey.put("summary", data.get("SUMMARY"));
      nugetKey.put("tags", data.get("TAGS"));
      nugetKey.put("title", data.get("TITLE"));
      // Same normalization as the component version, so asset and component agree.
      nugetKey.put("version", NugetDataUtils.normalizeVersion(data));
      nugetKey.put("min_client_version", data.get("MINCLIENTVERSION"));

      // The whole merged map replaces the "nuget" attribute in one write.
      asset.withAttribute("nuget", nugetKey);
    }
  }


  /**
   * Set derived metadata values in an attribute map.
   */
  private void setDerivedAttributes(final Map<String, String> incomingMetadata,
                                    final Map<String, Object> storedMetadata) {
    // Instruct repo to be authoritative in managing download counts, retain download counts if remote is authority
    if (isRepoAuthoritative()) {
      // When the repository is authoritative, counts restart at zero on every metadata update.
      storedMetadata.put("download_count", 0);
      storedMetadata.put("version_download_count", 0);
    }
    else {
      // Otherwise the counts are taken from the incoming metadata.
      storedMetadata.put("download_count", parseIntOrZero(incomingMetadata.get("DOWNLOADCOUNT")));
      storedMetadata.put("version_download_count", parseIntOrZero(incomingMetadata.get("VERSIONDOWNLOADCOUNT")));
    }

    // Computed once so created and published get the same instant in the authoritative case.
    Date now = new DateTime().toDate();

    // Instruct repo to be authoritative for published and created dates
    if (isRepoAuthoritative()) {
      storedMetadata.put("created", now);
      storedMetadata.put("published", now);
    }
    else {
      storedMetadata.put("created", ODataUtils.toDate(incomingMetadata.get("CREATED")));
      storedMetadata.put("published", ODataUtils.toDate(incomingMetadata.get("PUBLISHED")));
    }

    String lastUpdated = incomingMetadata.get("LASTUPDATED");
    // A missing LASTUPDATED falls back to the current time; put always supplies one, but
    // putMetadata callers may not.
    storedMetadata.put("last_updated", lastUpdated == null ? new Date() : ODataUtils.toDate(lastUpdated));
  }

  @Override
  public void putMetadata(final Map<String, String> data) {
    // Records metadata without a blob: the component comes first, then its first asset or a new
    // empty one.
    FluentComponent component = createOrUpdateComponent(data);
    FluentAsset asset = findOrCreateAsset(component);
    updateAssetMetadata(asset, data);
  }

  /**
   * Reuses the component's first asset; only when it has none is a new asset saved at the default
   * path with no blob.
   */
  private FluentAsset findOrCreateAsset(final FluentComponent component) {
    return component.assets()
        .stream()
        .findFirst()
        .orElseGet(() -> getRepository().facet(ContentFacet.class)
            .assets()
            .path("/" + new NugetPackageCoords(component.name(), component.version()).toString())
            .component(component)
            .save()
        );
  }

  /**
   * Put Nuget package or throw on error.
   */
  @Override
  public Content putContent(final String name, final String version, final Content content) throws IOException {
    // Ingesting computes the package hashes while copying the stream; try-with-resources closes
    // the temporary blob once the asset has been saved.
    try (TempBlob data = getRepository().facet(ContentFacet.class).blobs()
        .ingest(content, NugetPackageUtils.HASH_ALGORITHMS)) {
      return doPutContent(name, version, data, content.getAttributes());
    }
  }

  private Content doPutContent(final String name, final String version, final TempBlob data, final AttributesMap contentAttributes) {
    Optional<FluentComponent> fluentComponent = getRepository().facet(NugetContentFacet.class)
        .findComponent(name, version);
    // Content can only follow metadata: a missing component, or one with no assets, throws
    // IllegalStateException naming the id and version.
    Preconditions.checkState(fluentComponent.isPresent() && !fluentComponent.get().assets().isEmpty(),
          "Component metadata does not exist yet for %s:%s", name, version);
    // Null metadata makes updateAssetMetadata a no-op, so only the blob and the cache attributes
    // change.
    return createOrUpdateAssetAndContents(fluentComponent.get(), data, null, contentAttributes);

  }

  /**
   * Get Nuget package.
   */
  @Override
  public Content get(final String id, final String version) throws IOException {
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(version);
    // Returns null rather than throwing when no such package is stored.
    return getRepository().facet(NugetContentFacet.class).get(id, version).orElse(null);
  }

  /**
   * Set cache info on Nuget package.
   */
  @Override
  @TransactionalTouchMetadata
  public void setCacheInfo(final String id, final String version, final Content content, final CacheInfo cacheInfo) {
    // A null cacheInfo throws NullPointerException even when the asset does not exist.
    Preconditions.checkNotNull(cacheInfo);

    Optional<FluentAsset> fluentAsset = getRepository().facet(NugetContentFacet.class).findAsset(id, version);
    if (fluentAsset.isPresent()) {
      log.debug("Updating cacheInfo of {} {} to {}", id, version, cacheInfo);
      fluentAsset.ifPresent(a -> a.markAsCached(cacheInfo));
    }
    else {
      // A missing asset is only logged; callers get no error.
      log.debug("Attempting to set cache info for non-existent nuget asset {} {}", id, version);
    }
  }

  /**
   * Delete Nuget package.
   */
  @Override
  @TransactionalDeleteBlob
  public boolean delete(final String id, final String version) throws IOException {
    // Returns whatever the content facet reports for the deletion.
    return getRepository().facet(NugetContentFacet.class).delete(id, version);
  }

  /**
   * Generate OData feed for hosted repository.
   */
  @Override
  @Guarded(by = "STARTED")
  public String feed(final String baseUri, final String requestBase, Map<String, String> parameters) {
    log.warn("Feed returns empty result, as OData queries are not implemented in NewDB");
    // Produces only the feed header from the template and closes it with </feed>, so the feed
    // never lists entries.
    return ODataTemplates.interpolate(ODataTemplates.NUGET_FEED, ImmutableMap.of(
          "BASEURI", baseUri,
          "ENDPOINT", requestBase,
          "LASTUPDATED", ODataFeedUtils.datetime(DateTime.now().getMillis()),
          "NAMESPACES", ""
          ))
          + "</feed>";
  }

  @Override
  public String entry(final String baseUri, final String id, final String version) {
    // Builds the Atom entry from the asset's stored "nuget" attributes with explicit namespace
    // declarations; returns null when no asset matches.
    return getRepository().facet(NugetContentFacet.class)
        .findAsset(id, version)
        .map(a -> toData(a.attributes("nuget"), ImmutableMap.of("BASEURI",
              baseUri,
              "NAMESPACES",
              " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" "
                    + "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" "
                    + "xmlns=\"http://www.w3.org/2005/Atom\"")))
        .map(data -> ODataTemplates.interpolate(ODataTemplates.NUGET_ENTRY, data))
        .orElse(null);
  }

  /**
   * Count number of entries in a hosted repository that match given query.
   */
  @Override
  @Guarded(by = "STARTED")
  public int count(final String requestUri, Map<String, String> parameters) {
    log.debug("Count parameters: {}", parameters);

    log.warn("Count returns 0, as OData queries are not implemented in NewDB");

    // Always zero, whatever the parameters.
    return 0;
  }

  /*
   * Generates json string output for versions of given package id.
   */
  @Override
  @Guarded(by = "STARTED")
  public String packageVersions(String baseUri, String id, Map<String, String> parameters) {

    try {
      // By default don't include prerelease versions (unless flag indicates otherwise)
      boolean includePrerelease = Boolean.parseBoolean(parameters.getOrDefault("includePrerelease", "false"));

      NugetContentFacet contentFacet = getRepository().facet(NugetContentFacet.class);

      Collection<String> idVersions = contentFacet.components().versions("", id);

      //filter prerelease versions
      if (!includePrerelease) {
        // Keeps a version unless its asset is flagged prerelease; versions with no asset, or no
        // is_prerelease flag, are kept. Example: 1.0.0 (false) and 2.0.0-beta (true) leave only
        // 1.0.0.
        idVersions = idVersions.stream().filter(
            v -> contentFacet.findAsset(id, v)
                .map(f -> !f.attributes("nuget").get("is_prerelease", Boolean.class, Boolean.FALSE))
                .orElse(true))
            .collect(Collectors.toList());
      }

      // Serializes the remaining versions as a JSON array of strings.
      return mapper.writeValueAsString(idVersions);
    }
    catch (JsonProcessingException e) {
      // Serialization failure is rethrown unchecked, since the method declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public Content getItem(final Context context) throws IOException {
    // Coordinates taken from the request context select the package to read.
    NugetPackageCoords coords = coords(context);
    return get(coords.getId(), coords.getVersion());
  }

  @Override
  public Content storeItem(final Context context, final Content content) throws IOException {
    NugetPackageCoords coords = coords(context);
    // Uses the same path as putContent, so it fails unless metadata for these coordinates was
    // stored first.
    return putContent(coords.getId(), coords.getVersion(), content);
  }

  @Override
  public void setCacheInfo(final Context context, final Content content, final CacheInfo cacheInfo) throws IOException {
    NugetPackageCoords coords = coords(context);
    // Delegates to the id and version overload, which only logs when the asset is missing.
    setCacheInfo(coords.getId(), coords.getVersion(), content, cacheInfo);
  }
}
