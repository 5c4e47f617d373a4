/*
 * Serves a stored registration index asset rewritten so that its URLs point at this repository.
 * The index blob is parsed, each page's parent is set to this repository's URL plus the asset
 * name, and page ids and leaf URLs are mapped through the service index before the index is
 * serialized again. The public rewrite methods change the given objects in place and can also be
 * applied to indexes, pages and leaves that did not come from storage.
 */
package com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

@Facet.Exposed
public class OrientPackageMetadataFacet
    extends FacetSupport
{
  private final ObjectMapper objectMapper;

  @Inject
  public OrientPackageMetadataFacet(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @TransactionalTouchBlob
  @Nullable
  public Content getRegistrationIndex(final String path, final ServiceIndex serviceIndex) throws IOException {
    final Asset asset = OrientNugetAssetUtils.findAssetWithName(UnitOfWork.currentTx(), path, getRepository());

    return asset == null ? null
        : OrientNugetAssetUtils.toContent(asset, registrationIndexPayload(asset, serviceIndex));
  }

  private StringPayload registrationIndexPayload(final Asset asset, final ServiceIndex serviceIndex) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    RegistrationIndex index = OrientNugetAssetUtils.readContent(objectMapper,
            tx.requireBlob(asset.requireBlobRef()).getInputStream(), RegistrationIndex.class);

    // The parent URL is the repository URL joined directly to the asset name, with no separator
    // added here.
    rewriteRegistrationIndexUrls(index, getRepository().getUrl() + asset.name(), serviceIndex);

    return new StringPayload(objectMapper.writeValueAsString(index), "application/json");
  }

  public void rewriteRegistrationIndexUrls(final RegistrationIndex registrationIndex,
                                           final String registrationIndexUrl,
                                           final ServiceIndex serviceIndex)
  {
    registrationIndex.getPages().forEach((p) -> {
      rewriteRegistrationPageUrls(p, registrationIndexUrl, serviceIndex);
    });
  }

  public void rewriteRegistrationPageUrls(final RegistrationPage page,
                                          final String registrationIndexUrl,
                                          final ServiceIndex serviceIndex)
  {
    page.setParent(registrationIndexUrl);
    page.setId(rewritePageId(page.getId(), serviceIndex));
    page.getLeaves().forEach((l) -> {
      rewritePageLeafUrls(l, serviceIndex);
    });
  }

  /**
   * Both URLs are rewritten unconditionally, unlike rewriteRegistrationLeafUrls, which skips blank
   * optional fields.
   */
  public void rewritePageLeafUrls(final PageLeaf leaf, final ServiceIndex serviceIndex) {
    leaf.setId(NugetV3ProxyUtil.buildProxyUrl(leaf.getId(), serviceIndex));
    leaf.setPackageContent(NugetV3ProxyUtil.buildProxyUrl(leaf.getPackageContent(), serviceIndex));
  }

  public void rewriteRegistrationLeafUrls(final RegistrationLeaf leaf, final ServiceIndex serviceIndex) {
    leaf.setId(NugetV3ProxyUtil.buildProxyUrl(leaf.getId(), serviceIndex));
    // packageContent and registration may be blank on a registration leaf, and are then left as
    // they are.
    if (StringUtils.isNotBlank(leaf.getPackageContent())) {
      leaf.setPackageContent(NugetV3ProxyUtil.buildProxyUrl(leaf.getPackageContent(), serviceIndex));
    }
    if (StringUtils.isNotBlank(leaf.getRegistration())) {
      leaf.setRegistration(NugetV3ProxyUtil.buildProxyUrl(leaf.getRegistration(), serviceIndex));
    }
  }

  @VisibleForTesting
  protected String rewritePageId(String remotePageId, final ServiceIndex serviceIndex) {
    if (remotePageId.contains("#page/")) {
      return NugetV3ProxyUtil.getResourceForRemote(remotePageId, serviceIndex)
              .map(resource ->
                  NugetV3ProxyUtil.joinPath(resource.getId(),
                      remotePageId.substring(resource.getRemoteUrl().length()))
              )
              .orElse(remotePageId);
    }
    else {
      return NugetV3ProxyUtil.getResourceForRemote(remotePageId, serviceIndex)
              .map(resource ->
                  NugetV3ProxyUtil.joinPath(resource.getId(),
                      remotePageId.substring(resource.getRemoteUrl().length()))
              )
              .orElse(remotePageId);
    }
  }
}
