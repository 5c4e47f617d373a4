/*
 * Rewrites NuGet v3 proxy metadata so URLs taken from the upstream feed point at this repository.
 * rewriteUrls reads the AssetKind from the context attributes and sends the content to one method
 * per kind. Four of them parse the JSON, change URL fields using the repository URL and a
 * ServiceIndex held in the context attributes, re-encode the result as JSON and copy the original
 * content's attributes onto it. Repository signatures are instead handed to the repository's
 * signatures facet. isMetadataRewritable lets callers check a kind first, since rewriteUrls throws
 * for any other kind.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.util.Set;

import org.sonatype.nexus.repository.IllegalOperationException;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils.copyAttributes;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.buildProxyUrl;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.rewritePageId;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.rewritePageLeafUrls;
import static com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher.getRepositorySignaturesPath;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * These methods rewrite asset payloads. This class doesn't store any state. It receives a context and
 * rewrite specific properties of the content.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3ProxyRewriteUrlsMetadataProcessor {
  /**
   * Lists exactly the five kinds the switch in rewriteUrls handles; a kind added here without a
   * matching case would pass isMetadataRewritable and then throw.
   */
  private static final Set<AssetKind> SUPPORTED_METADATA_KINDS =
      ImmutableSet.of(
          AssetKind.SERVICE_INDEX,
          AssetKind.REGISTRATION_INDEX,
          AssetKind.REGISTRATION_PAGE,
          AssetKind.REGISTRATION_LEAF,
          AssetKind.REPOSITORY_SIGNATURES
      );

  public boolean isMetadataRewritable(final AssetKind assetKind) {
    // Null is rejected with an exception rather than reported as not rewritable.
    requireNonNull(assetKind);
    return SUPPORTED_METADATA_KINDS.contains(assetKind);
  }

  /**
   * Rewrites the Urls for the assets with specific kinds and stored in the attributes of a particular context.
   * The supported asset kinds are: service_index, registration_index, registration_page,
   * registration_leaf and repository_signatures.
   *
   * @param context used for context.
   * @param content used to obtain the assets to rewrite.
   */
  public Content rewriteUrls(final Context context, final Content content) throws IOException {
    requireNonNull(context);
    requireNonNull(content);

    // require throws if the context has no AssetKind attribute, before any parsing is done.
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    // Used here only to name the asset in the error message.
    String assetName = NugetAssetUtils.assetName(context);

    switch (assetKind) {
      case SERVICE_INDEX:
        return rewriteServiceIndex(context, content);
      case REGISTRATION_INDEX:
        return rewriteRegistrationIndex(context, content);
      case REGISTRATION_PAGE:
        return rewriteRegistrationPage(context, content);
      case REGISTRATION_LEAF:
        return rewriteRegistrationLeaf(context, content);
      case REPOSITORY_SIGNATURES:
        return rewriteRepositorySignatures(context, content);
      default:
        // Reached for any kind outside the five supported ones.
        throw new IllegalOperationException(
            format("Unsupported asset kind type %s for the asset %s", assetKind, assetName));
    }
  }

  private Content rewriteServiceIndex(final Context context, final Content content) throws IOException {
    ServiceIndex serviceIndex = NugetAssetUtils.deserialize(content, ServiceIndex.class);
    // The service index is rebuilt around this repository's URL rather than edited in place.
    ServiceIndex rewrittenServiceIndex =
        NugetV3ProxyUtil.buildNxrmServiceIndex(serviceIndex, context.getRepository().getUrl());
    Content rewrittenContent = NugetAssetUtils.asJsonContent(rewrittenServiceIndex);
    // Keeps the original content's attributes on the re-encoded body.
    copyAttributes(content, rewrittenContent);
    return rewrittenContent;
  }

  private Content rewriteRepositorySignatures(final Context context, final Content content) {
    String repositorySignaturesPath = getRepositorySignaturesPath(context);

    // Fails if the repository has no signatures facet attached.
    return context.getRepository().facet(NugetV3ProxyRepositorySignaturesFacet.class)
        .rewriteRepositorySignaturesIndex(content, repositorySignaturesPath);
  }

  private Content rewriteRegistrationLeaf(final Context context, final Content content) throws IOException {
    RegistrationLeaf pageLeaf = NugetAssetUtils.deserialize(content, RegistrationLeaf.class);
    // require throws when no ServiceIndex attribute is set on the context, so this kind cannot be
    // rewritten without one.
    ServiceIndex serviceIndex = context.getAttributes().require(ServiceIndex.class);

    // Mutates the parsed leaf in place; that same object is then encoded.
    rewriteRegistrationLeafUrls(pageLeaf, serviceIndex);

    Content rewritten = NugetAssetUtils.asJsonContent(pageLeaf);

    copyAttributes(content, rewritten);

    return rewritten;
  }

  private Content rewriteRegistrationPage(final Context context, final Content content) throws IOException {
    RegistrationPage registrationPage = NugetAssetUtils.deserialize(content, RegistrationPage.class);
    String repositoryUrl = context.getRepository().getUrl();
    ServiceIndex serviceIndex = context.getAttributes().require(ServiceIndex.class);
    // The page's upstream parent URL is mapped through the service index, and the result becomes
    // the new parent of the page.
    String registrationIndexUrl = buildProxyUrl(registrationPage.getParent(), serviceIndex);

    rewriteRegistrationPageUrls(registrationPage, registrationIndexUrl, serviceIndex, repositoryUrl);

    Content rewritten = NugetAssetUtils.asJsonContent(registrationPage);

    copyAttributes(content, rewritten);

    return rewritten;
  }

  private Content rewriteRegistrationIndex(final Context context, final Content content) throws IOException {
    RegistrationIndex registrationIndex = NugetAssetUtils.deserialize(content, RegistrationIndex.class);
    String assetName = NugetAssetUtils.assetName(context);
    String repositoryUrl = context.getRepository().getUrl();
    // Plain concatenation with no separator added: repository URL "R" and asset name "N" give
    // "RN", so one of the two must supply the slash.
    String registrationIndexUrl = repositoryUrl + assetName;
    ServiceIndex serviceIndex = context.getAttributes().require(ServiceIndex.class);

    rewriteRegistrationIndexUrls(registrationIndex, registrationIndexUrl, serviceIndex, repositoryUrl);

    Content rewritten = NugetAssetUtils.asJsonContent(registrationIndex);

    copyAttributes(content, rewritten);

    return rewritten;
  }

  @VisibleForTesting
  void rewriteRegistrationIndexUrls(
      final RegistrationIndex registrationIndex,
      final String registrationIndexUrl,
      final ServiceIndex serviceIndex,
      final String repositoryUrl) {
    // Every page of the index gets the same parent URL and is rewritten the same way as a
    // standalone page.
    registrationIndex.getPages()
        .forEach(p -> rewriteRegistrationPageUrls(p, registrationIndexUrl, serviceIndex, repositoryUrl));
  }

  @VisibleForTesting
  void rewriteRegistrationPageUrls(
      final RegistrationPage page,
      final String registrationIndexUrl,
      final ServiceIndex serviceIndex,
      final String repositoryUrl) {
    // The parent is overwritten unconditionally, even when the upstream value was null.
    page.setParent(registrationIndexUrl);
    // A null id is left null instead of being passed to rewritePageId.
    if (page.getId() != null) {
      page.setId(rewritePageId(page.getId(), serviceIndex));
    }

    // Each leaf is rewritten using the repository URL and the service index.
    page.getLeaves()
        .forEach(leaf -> rewritePageLeafUrls(repositoryUrl, leaf, serviceIndex));
  }

  @VisibleForTesting
  void rewriteRegistrationLeafUrls(final RegistrationLeaf leaf, final ServiceIndex serviceIndex) {
    // The id is always rewritten, whereas the two fields below are rewritten only when present.
    leaf.setId(buildProxyUrl(leaf.getId(), serviceIndex));
    // Null or blank values are left unchanged rather than passed to buildProxyUrl.
    if (isNotBlank(leaf.getPackageContent())) {
      leaf.setPackageContent(buildProxyUrl(leaf.getPackageContent(), serviceIndex));
    }

    if (isNotBlank(leaf.getRegistration())) {
      leaf.setRegistration(buildProxyUrl(leaf.getRegistration(), serviceIndex));
    }
  }
}
