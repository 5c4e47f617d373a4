/*
 * Reads, stores and rewrites a NuGet repository-signatures index kept as an asset of this
 * repository, and finds signing certificates in it by fingerprint. getAndRewriteSignaturesIndex
 * loads the stored asset, rewrites its URLs toward this repository with NugetV3ProxyUtil, marks
 * the asset cached with the rewritten content and returns that content. JSON read and write
 * failures surface as unchecked RuntimeExceptions.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v3;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.datastore.NugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignatures;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

@Facet.Exposed
public class NugetV3ProxyRepositorySignaturesFacet
    extends FacetSupport
    implements NugetV3ProxyRepositorySignatures
{
  /**
   * Used for both parsing stored index JSON and writing the rewritten index back to bytes.
   */
  private final ObjectMapper objectMapper;

  @Inject
  public NugetV3ProxyRepositorySignaturesFacet(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @Override
  public Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(final String assetPath) {
    Optional<FluentAsset> assetOptional = getRepositorySignaturesIndexAsset(assetPath);
    // Yields empty when no asset exists at the path or it has no blob; a blob that does not parse
    // throws instead.
    return assetOptional.filter(Asset::hasBlob)
        .map(asset -> serializeRepositorySignaturesIndex(asset.download()));
  }

  @Override
  public Optional<Certificate> getRepositorySignaturesCertificate(
      final RepositorySignaturesIndex repositorySignaturesIndex,
      final String certificateFingerprint)
  {
    // Matches on exact string equality of the fingerprint value; findAny returns one matching
    // certificate, or empty when none match.
    return repositorySignaturesIndex.getSigningCertificates().stream()
        .filter(certificate -> certificate.getFingerprints().getValue().equals(certificateFingerprint))
        .findAny();
  }

  @Override
  public String getAssetPathRepositorySignaturesIndex(final Context context) {
    return NugetAssetUtils.assetName(context);
  }

  @Override
  public Content storeRepositorySignaturesIndex(final String assetPath, final Content content) {
    // Stores under the path exactly as given.
    return NugetAssetUtils.storeContent(getRepository(), content, assetPath);
  }

  @Override
  public Content getAndRewriteSignaturesIndex(final String assetPath, final String repositorySignaturesPath) {
    // Looks up the path as given, unlike getRepositorySignaturesIndex, which adds a leading slash
    // first; returns null when no asset is stored there.
    return facet(ContentFacet.class).assets()
        .path(assetPath)
        .find()
        .map(repositorySignaturesIndex -> rewriteRepositorySignaturesIndex(repositorySignaturesIndex,
            repositorySignaturesPath))
        .orElse(null);
  }

  private Optional<FluentAsset> getRepositorySignaturesIndexAsset(final String assetPath) {
    // Example: a/b.json is looked up as /a/b.json, while /a/b.json is used unchanged.
    return facet(ContentFacet.class).assets()
        .path(StringUtils.prependIfMissing(assetPath, "/"))
        .find();
  }

  private Content rewriteRepositorySignaturesIndex(
      final FluentAsset repositorySignaturesIndexAsset,
      final String repositorySignaturesPath)
  {
    Content content = repositorySignaturesIndexAsset.download();
    // Parses the stored JSON, rewrites its URLs in place against this repository's URL, then
    // writes it back out.
    RepositorySignaturesIndex repositorySignaturesIndex = serializeRepositorySignaturesIndex(content);
    NugetV3ProxyUtil.rewriteRepositorySignaturesIndex(repositorySignaturesIndex, repositorySignaturesPath,
        getRepository().getUrl());
    byte[] body = deserializeRepositorySignaturesIndex(repositorySignaturesIndex);

    BytesPayload bytesPayload = new BytesPayload(body, content.getContentType());
    Content newContent = new Content(bytesPayload);
    // Copies the whole backing attribute map so the new content keeps the stored asset's metadata.
    newContent.getAttributes().backing().putAll(content.getAttributes().backing());

    // Records the stored asset as cached using the rewritten content.
    repositorySignaturesIndexAsset.markAsCached(newContent);

    return newContent;
  }

  private byte[] deserializeRepositorySignaturesIndex(final RepositorySignaturesIndex repositorySignaturesIndex) {
    try {
      // Writes the model as JSON bytes; a write failure is rethrown unchecked.
      return objectMapper.writeValueAsBytes(repositorySignaturesIndex);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  private RepositorySignaturesIndex serializeRepositorySignaturesIndex(final Content content) {
    try {
      // Parses the content's stream as a signatures index; an I/O or parse failure is rethrown
      // unchecked.
      return objectMapper.readValue(content.openInputStream(), RepositorySignaturesIndex.class);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
