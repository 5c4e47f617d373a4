/*
 * Gives group and proxy V2 galleries their package reads and writes. The gallery's repositories
 * are a group's leaf members, or the repository alone when it has no group facet. Package requests
 * are keyed by the id and version tokens the route matched. storeItem needs the package's metadata
 * asset to be stored already and attaches the fetched bytes to it as its blob. setCacheInfo
 * updates that same asset. Both take the transaction from UnitOfWork.currentTx(), so they must run
 * inside an open unit of work.
 */
package com.telralix.nexus.repository.nuget.internal.v2.orient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.internal.NugetFeedFetcher;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetStateValidator;
import com.telralix.nexus.repository.nuget.orient.OrientNugetComponentHelper;

import org.sonatype.nexus.cache.CacheHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.routing.RoutingRuleHelper;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.telralix.nexus.repository.nuget.odata.NugetPackageUtils.HASH_ALGORITHMS;

/**
 * The V2 gallery of a repository whose packages come from elsewhere: a group reads its members' stored
 * packages, a proxy the metadata it read from its remote's feeds (through the fetcher) and stored itself.
 */
public abstract class OrientNugetRemoteGalleryFacetSupport
    extends OrientNugetLocalGalleryFacetSupport
{
  protected final NugetFeedFetcher fetcher;

  protected final CacheHelper cacheHelper;

  protected final RoutingRuleHelper routingRuleHelper;

  protected OrientNugetRemoteGalleryFacetSupport(final NugetFeedFetcher fetcher,
                                                 final Type groupType,
                                                 final Type localType,
                                                 final CacheHelper cacheHelper,
                                                 final RoutingRuleHelper routingRuleHelper,
                                                 final OrientNugetAssetStateValidator assetStateValidator,
                                                 final boolean isLatestMultipleAllowed)
  {
    // The group and local types, validator and latest-multiple flag go to the local gallery
    // support unchanged.
    super(groupType, localType, assetStateValidator, isLatestMultipleAllowed);
    // checkNotNull makes construction fail at once on a missing collaborator, instead of at first
    // use.
    this.fetcher = checkNotNull(fetcher);
    this.cacheHelper = checkNotNull(cacheHelper);
    this.routingRuleHelper = checkNotNull(routingRuleHelper);
  }

  /**
   * A group's leaf members; the repository itself otherwise.
   */
  @Override
  protected List<Repository> repositories() {
    // A proxy has no GroupFacet, so the Optional is empty and the list holds just this repository;
    // callers iterate over one repository then.
    return getRepository().optionalFacet(GroupFacet.class).map(GroupFacet::leafMembers)
        .orElse(Collections.singletonList(getRepository()));
  }

  /**
   * The stored package of the request's /{id}/{version}, or null.
   */
  @Nullable
  public Content getItem(final Context context) throws IOException {
    NugetPackageCoords coords = coords(context);
    // The coordinates come from the matched route tokens; the inherited lookup answers null when
    // nothing is stored for them.
    return get(coords.getId(), coords.getVersion());
  }

  /**
   * Stores the fetched bytes as the package whose metadata the fetch stored.
   */
  public Content storeItem(final Context context, final Content content) throws IOException {
    NugetPackageCoords coords = coords(context);
    // Throws when no unit of work is open, so this runs only within the caller's transaction.
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = findAsset(tx, coords.getId(), coords.getVersion());
    // The fetch must have stored the metadata asset first; without it this fails with
    // IllegalStateException and no blob is written.
    checkState(asset != null, "No metadata stored yet for %s", coords);
    // The owning component is read only to derive the blob's name.
    Component component = tx.findComponent(asset.componentId());
    // try-with-resources closes the fetched stream even when setBlob fails.
    try (InputStream in = content.openInputStream()) {
      tx.setBlob(asset, OrientNugetComponentHelper.blobName(component), in, HASH_ALGORITHMS, null,
          content.getContentType(), false);
    }
    // The asset is saved after setBlob so that its new blob reference and hashes persist in this
    // transaction.
    tx.saveAsset(asset);
    // The fetched stream has been consumed, so the stored package is read back and returned
    // instead.
    return get(coords.getId(), coords.getVersion());
  }

  public void setCacheInfo(final Context context, final Content content, final CacheInfo cacheInfo) throws IOException {
    NugetPackageCoords coords = coords(context);
    StorageTx tx = UnitOfWork.currentTx();
    // Unlike storeItem, a missing asset is not an error here; the cache info is then dropped
    // without notice.
    Asset asset = findAsset(tx, coords.getId(), coords.getVersion());
    if (asset != null) {
      CacheInfo.applyToAsset(asset, cacheInfo);
      tx.saveAsset(asset);
    }
  }

  /**
   * The package coordinates of the request's /{id}/{version}.
   */
  protected NugetPackageCoords coords(final Context context) {
    // require throws when the route put no TokenMatcher state on the request; a missing "id" or
    // "version" token yields null in the coordinates.
    Map<String, String> tokens = context.getAttributes().require(TokenMatcher.State.class).getTokens();
    return new NugetPackageCoords(tokens.get("id"), tokens.get("version"));
  }
}
