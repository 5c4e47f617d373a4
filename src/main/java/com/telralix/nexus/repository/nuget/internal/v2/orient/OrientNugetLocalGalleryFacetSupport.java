/*
 * Stores and serves the V2 packages a repository holds itself. put, putHardlink and putMetadata
 * all go through createOrUpdatePackage, which finds or creates the component and its single asset
 * and writes the metadata into the asset's nuget attributes; put and putHardlink then attach a
 * blob. feed, count, entry and packageVersions read every package's attributes through packages()
 * and hand them to OrientNugetFeedQuery. Every method takes its transaction from
 * UnitOfWork.currentTx(), so callers must have one open, and repositories() scopes every lookup.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetStateValidator;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.odata.ODataQueryParams;
import com.telralix.nexus.repository.nuget.odata.ODataTemplates;
import com.telralix.nexus.repository.nuget.odata.ODataUtils;
import com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper;
import com.telralix.nexus.repository.nuget.v2.orient.OrientNugetGalleryFacet;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;import static com.telralix.nexus.repository.nuget.odata.NugetPackageUtils.HASH_ALGORITHMS;

/**
 * The V2 gallery of a repository that holds its packages itself: a component per id and normalized version,
 * with one asset named "id/version" that holds the .nupkg and the nuspec's metadata.
 */
public abstract class OrientNugetLocalGalleryFacetSupport
    extends FacetSupport
    implements OrientNugetGalleryFacet
{
  /**
   * Content type given to each blob stored by put.
   */
  private static final String PACKAGE_CONTENT_TYPE = "application/zip";

  /**
   * One mapper shared by all calls of packageVersions, which only serializes with it.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  protected final Type groupType;

  protected final Type localType;

  protected final OrientNugetAssetStateValidator assetStateValidator;

  protected final boolean isLatestMultipleAllowed;

  protected OrientNugetLocalGalleryFacetSupport(final Type groupType,
                                                final Type localType,
                                                final OrientNugetAssetStateValidator assetStateValidator,
                                                final boolean isLatestMultipleAllowed)
  {
    this.groupType = checkNotNull(groupType);
    this.localType = checkNotNull(localType);
    this.assetStateValidator = checkNotNull(assetStateValidator);
    this.isLatestMultipleAllowed = isLatestMultipleAllowed;
  }

  /**
   * The version, when it is a NuGet version; otherwise an IllegalArgumentException.
   */
  public static String checkVersion(final String version) {
    return NugetDataUtils.checkVersion(version);
  }

  @Override
  public Content put(final Map<String, String> metadata, final TempBlob tempBlob)
      throws IOException, NugetPackageException
  {
    // Null arguments fail here, before anything is written.
    checkNotNull(metadata);
    checkNotNull(tempBlob);
    // Copied so the caller's map is left unchanged; CREATED, LASTUPDATED and PUBLISHED all get the
    // same moment, and a repeated put of the same id and version overwrites the earlier values.
    Map<String, String> enhancedMetadata = new HashMap<>(metadata);
    String now = ODataFeedUtils.datetime(DateTime.now().getMillis());
    enhancedMetadata.put("CREATED", now);
    enhancedMetadata.put("LASTUPDATED", now);
    enhancedMetadata.put("PUBLISHED", now);

    StorageTx tx = UnitOfWork.currentTx();
    // Metadata is written first because the blob name below comes from the component this finds or
    // creates.
    Asset asset = createOrUpdatePackage(tx, enhancedMetadata);
    Component component = tx.findComponent(asset.componentId());
    // The blob replaces any earlier one on the asset, hashed with the package hash algorithms.
    tx.setBlob(asset, OrientNugetComponentHelper.blobName(component), tempBlob.get(), HASH_ALGORITHMS, null,
        PACKAGE_CONTENT_TYPE, false);
    // Saved only after the blob is set, so the stored asset points at its blob.
    tx.saveAsset(asset);
    return OrientNugetAssetUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @Override
  public Content putHardlink(final Map<String, String> metadata, final AssetBlob assetBlob) throws IOException {
    // Unlike put, the metadata is used as given, with no timestamps added, and an existing asset
    // blob is attached instead of a temporary one.
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = createOrUpdatePackage(tx, metadata);
    tx.attachBlob(asset, assetBlob);
    tx.saveAsset(asset);
    return OrientNugetAssetUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @Override
  public void putMetadata(final Map<String, String> metadata) {
    StorageTx tx = UnitOfWork.currentTx();
    // No blob is set here, so a new package stored this way has no blobRef, and get then reports
    // it absent.
    tx.saveAsset(createOrUpdatePackage(tx, metadata));
  }

  private Asset createOrUpdatePackage(final StorageTx tx, final Map<String, String> metadata) {
    Repository repository = getRepository();
    // A missing ID throws NullPointerException.
    String id = checkNotNull(metadata.get("ID"));
    // A version that is not a NuGet version throws IllegalArgumentException before any write.
    String version = checkVersion(NugetDataUtils.normalizeVersion(metadata));
    // Looked up across repositories(), but a missing component is always created in this
    // repository.
    Component component = OrientNugetComponentHelper.findComponent(tx, id, version, repositories());
    if (component == null) {
      component = OrientNugetComponentHelper.createComponent(tx, repository, id, version);
    }
    // Set on every write, so an existing component takes the id and version as given by this
    // metadata.
    component.formatAttributes().set("id", id);
    component.formatAttributes().set("version", version);
    tx.saveComponent(component);

    // The asset's name comes from the stored component, not the metadata, giving the "id/version"
    // name.
    String name = new NugetPackageCoords(component.name(), component.requireVersion()).toString();
    // Only the first asset is used; an existing one is reused, so a component keeps one asset.
    Asset asset = tx.firstAsset(component);
    if (asset == null) {
      asset = tx.createAsset(tx.findBucket(repository), component).name(name);
    }
    updateAssetMetadata(asset, metadata);
    // Must follow the metadata update, because the derived fields are computed from the attributes
    // just set; saving the asset is left to the caller.
    OrientNugetComponentHelper.updateDerivedTextFields(asset);
    return asset;
  }

  private void updateAssetMetadata(final Asset asset, final Map<String, String> data) {
    NestedAttributesMap nuget = asset.formatAttributes();
    NugetDataUtils.toAttributes(data).forEach(nuget::set);
  }

  @Nullable
  @Override
  public Content get(final String id, final String version) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = findAsset(tx, id, version);
    // Null both when no such package exists and when it has only metadata and no blob.
    if (asset == null || asset.blobRef() == null) {
      return null;
    }
    // The asset is saved only when marking it downloaded changed it.
    if (asset.markAsDownloaded()) {
      tx.saveAsset(asset);
    }
    return OrientNugetAssetUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @Override
  public boolean delete(final String id, final String version) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Component component = OrientNugetComponentHelper.findComponent(tx, id, version, repositories());
    if (component == null) {
      return false;
    }
    // Removes the whole component with its asset; false when nothing matched, so a repeated delete
    // is harmless.
    tx.deleteComponent(component);
    return true;
  }

  @Override
  public String feed(final String base, final String operation, final Map<String, String> query) {
    OrientNugetFeedQuery feedQuery = new OrientNugetFeedQuery(operation, query);
    // Filters and sorts the full selection first; the page is cut from it below.
    List<Map<String, Object>> entries = feedQuery.run(packages());
    // "Search()" gives the endpoint Search, used in the feed head and the next link.
    String endpoint = operation.replace("()", "");
    StringBuilder feed = new StringBuilder(ODataFeedUtils.feedHead(base, endpoint));
    for (Map<String, Object> entry : feedQuery.page(entries)) {
      feed.append(ODataTemplates.interpolate(ODataTemplates.NUGET_ENTRY, OrientNugetFeedQuery.toData(entry, base)));
    }
    // A next link is added only when the server, not $top, ended the page.
    if (feedQuery.hasNextPage(entries.size())) {
      Map<String, String> next = new LinkedHashMap<>(query);
      // Keeps every other parameter in its order and moves $skip on by one page, e.g. from s to s
      // + PAGE_SIZE.
      next.put(ODataQueryParams.SKIP_PARAM, Integer.toString(feedQuery.skip() + ODataQueryParams.PAGE_SIZE));
      feed.append(ODataTemplates.interpolate(ODataTemplates.NUGET_NEXT_LINK,
          ImmutableMap.of("NEXTURL", base + "/" + endpoint + "()?" + ODataUtils.queryString(next))));
    }
    return feed.append("</feed>").toString();
  }

  @Override
  public int count(final String operation, final Map<String, String> query) {
    OrientNugetFeedQuery feedQuery = new OrientNugetFeedQuery(operation, query);
    List<Map<String, Object>> entries = feedQuery.run(packages());
    // With $top, the size of that page; without, every entry after $skip, not capped at PAGE_SIZE
    // and never below 0, e.g. 30 entries and $skip 40 give 0.
    return query.containsKey(ODataQueryParams.TOP_PARAM) ? feedQuery.page(entries).size()
        : Math.max(0, entries.size() - feedQuery.skip());
  }

  @Nullable
  @Override
  public String entry(final String base, final String id, final String version) {
    // FindPackagesById without includePrerelease keeps prereleases, so any version can be found;
    // the version compares case-insensitively, and null means no match.
    return new OrientNugetFeedQuery("FindPackagesById", ImmutableMap.of("id", id)).run(packages()).stream()
        .filter(entry -> version.equalsIgnoreCase(String.valueOf(entry.get("version"))))
        .findFirst()
        .map(entry -> ODataFeedUtils.entry(OrientNugetFeedQuery.toData(entry, base)))
        .orElse(null);
  }

  @Override
  public String packageVersions(final String id, final Map<String, String> query) {
    Map<String, String> byId = new HashMap<>();
    byId.put("id", id);
    // Defaults to "false" here, unlike FindPackagesById's own default, so prereleases are left out
    // unless the query asks for them.
    byId.put(ODataQueryParams.INCLUDE_PRERELEASE_PARAM, query.getOrDefault(ODataQueryParams.INCLUDE_PRERELEASE_PARAM, "false"));
    // Versions come in the feed query's order, id then ascending version, serialized as a JSON
    // array such as ["1.0.0","1.1.0"].
    List<String> versions = new OrientNugetFeedQuery("FindPackagesById", byId).run(packages()).stream()
        .map(entry -> String.valueOf(entry.get("version")))
        .collect(Collectors.toList());
    try {
      return MAPPER.writeValueAsString(versions);
    }
    catch (JsonProcessingException e) {
      // Serialization failure is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * The nuget attributes of each stored package.
   */
  protected List<Map<String, Object>> packages() {
    StorageTx tx = UnitOfWork.currentTx();
    List<Map<String, Object>> packages = new ArrayList<>();
    // A query with no conditions lists every component in repositories().
    for (Component component : tx.findComponents(Query.builder().build(), repositories())) {
      Asset asset = tx.firstAsset(component);
      // Components without an asset are left out of every feed.
      if (asset != null) {
        // The backing map is passed as is; OrientNugetFeedQuery copies each entry before working
        // on it.
        packages.add(asset.formatAttributes().backing());
      }
    }
    return packages;
  }

  @Nullable
  protected Asset findAsset(final StorageTx tx, final String id, final String version) {
    Component component = OrientNugetComponentHelper.findComponent(tx, id, version, repositories());
    // Can return an asset that has no blob; get checks that.
    return component == null ? null : tx.firstAsset(component);
  }

  protected List<Repository> repositories() {
    // By default only this repository is searched; overriding this widens every lookup, listing
    // and delete.
    return Collections.singletonList(getRepository());
  }
}
