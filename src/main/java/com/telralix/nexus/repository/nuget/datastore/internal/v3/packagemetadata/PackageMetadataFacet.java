package com.telralix.nexus.repository.nuget.datastore.internal.v3.packagemetadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * A facet that retrieves package metadata from the local Nuget index and rewrites its URLs using the service index.
 */
@Facet.Exposed
public class PackageMetadataFacet
    extends FacetSupport
{
  private final ObjectMapper objectMapper;

  @Inject
  public PackageMetadataFacet(final ObjectMapper objectMapper) {
    // Fails at construction, not at first use, when no mapper is supplied.
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  /**
   * Returns the updated registration index document at the given request path or {@code null} if the document is not present
   * in the repository.
   */
  @Nullable
  public Content getRegistrationIndex(final String registrationIndexRequestPath, final ServiceIndex serviceIndex)
      throws IOException
  {
    // The request path is used unchanged, so it must already match the stored asset path,
    // including any leading "/".
    Optional<FluentAsset> asset = facet(ContentFacet.class).assets().path(registrationIndexRequestPath).find();

    if (asset.isPresent()) {
      FluentAsset fluentAsset = asset.get();
      StringPayload payload = registrationIndexPayload(fluentAsset, serviceIndex);
      // The rewritten payload is handed to markAsCached, and answered in place of the stored index.
      fluentAsset.markAsCached(payload);
      return new Content(payload);
    }

    return null;
  }

  private StringPayload registrationIndexPayload(final FluentAsset asset, final ServiceIndex serviceIndex)
      throws IOException
  {
    // The stored index is parsed again on every request, and its stream is closed once parsing
    // ends.
    try (InputStream inputStream = asset.download().openInputStream()) {
      RegistrationIndex registrationIndex = objectMapper.readValue(inputStream, RegistrationIndex.class);

      rewriteRegistrationIndexUrls(registrationIndex,
          getRepository().getUrl() + asset.path(),
          serviceIndex);
      return new StringPayload(
          objectMapper.writeValueAsString(registrationIndex),
          "application/json");
    }
  }

  /**
   * Goes through the {@link RegistrationIndex} and rewrites URLs to match the {@link ServiceIndex} URLs for the hosted
   * repository
   * @param registrationIndex RegistrationIndex object, which will be mutated
   * @param registrationIndexUrl The full incoming URL to the RegistrationIndex object
   * @param serviceIndex ServiceIndex for the hosted repository, which has reference values for URL we writing to the
   *                     {@code registration}
   */
  public void rewriteRegistrationIndexUrls(
      final RegistrationIndex registrationIndex,
      final String registrationIndexUrl,
      final ServiceIndex serviceIndex)
  {
    registrationIndex.getPages().forEach(p -> rewriteRegistrationPageUrls(p, registrationIndexUrl, serviceIndex));
  }

  /**
   * @param registrationPage RegistrationPage object that will be mutated
   * @param registrationIndexUrl full URL for the RegistrationIndex object
   * @param serviceIndex ServiceIndex for the hosted repository, which has reference values for URL we writing to the
   *                     {@code registration}
   */
  public void rewriteRegistrationPageUrls(
      final RegistrationPage registrationPage,
      final String registrationIndexUrl,
      final ServiceIndex serviceIndex)
  {
    registrationPage.setParent(registrationIndexUrl);
    // A page may have no id; its parent and its leaves are still rewritten.
    if (registrationPage.getId() != null) {
      registrationPage.setId(rewritePageId(registrationPage.getId(), serviceIndex));
    }
    registrationPage.getLeaves().forEach(l -> rewritePageLeafUrls(l, serviceIndex));
  }

  public void rewritePageLeafUrls(PageLeaf pageLeaf, ServiceIndex serviceIndex) {
    // Both leaf URLs are always passed to buildProxyUrl, with no blank check.
    pageLeaf.setId(NugetV3ProxyUtil.buildProxyUrl(pageLeaf.getId(), serviceIndex));

    pageLeaf.setPackageContent(NugetV3ProxyUtil.buildProxyUrl(pageLeaf.getPackageContent(), serviceIndex));
  }

  public void rewriteRegistrationLeafUrls(final RegistrationLeaf registrationLeaf, final ServiceIndex serviceIndex) {
    registrationLeaf.setId(NugetV3ProxyUtil.buildProxyUrl(registrationLeaf.getId(), serviceIndex));

    // Blank packageContent or registration values are left as they are.
    if (StringUtils.isNotBlank(registrationLeaf.getPackageContent())) {
      registrationLeaf.setPackageContent(NugetV3ProxyUtil.buildProxyUrl(registrationLeaf.getPackageContent(), serviceIndex));
    }

    if (StringUtils.isNotBlank(registrationLeaf.getRegistration())) {
      registrationLeaf.setRegistration(NugetV3ProxyUtil.buildProxyUrl(registrationLeaf.getRegistration(), serviceIndex));
    }
  }

  /**
   * Maps a remote page id onto the matching local resource, keeping its path (a page of its own, without a
   * "#page/" fragment, already holds its "page" segment).
   */
  @VisibleForTesting
  protected String rewritePageId(String remotePageId, ServiceIndex serviceIndex) {
    if (remotePageId.contains("#page/")) {
      return NugetV3ProxyUtil.getResourceForRemote(remotePageId, serviceIndex)
          .map(resource -> {
            String remoteUrl = resource.getRemoteUrl();
            return NugetV3ProxyUtil.joinPath(resource.getId(), remotePageId.substring(remoteUrl.length()));
          })
          .orElse(remotePageId);
    } else {
      return NugetV3ProxyUtil.getResourceForRemote(remotePageId, serviceIndex)
          .map(resource -> {
            String remoteUrl = resource.getRemoteUrl();

            return NugetV3ProxyUtil.joinPath(resource.getId(), remotePageId.substring(remoteUrl.length()));
          })
          .orElse(remotePageId);
    }
  }
}
