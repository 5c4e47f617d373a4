/*
 * Supports signed-package metadata for a NuGet v3 proxy: it loads the stored repository-signatures
 * index, finds a signing certificate by fingerprint, and rewrites a fetched signatures index so
 * its links point at this repository. Storage access goes through storageTx(), which reads the
 * unit of work opened by the @TransactionalTouchBlob methods, so those lookups need that
 * transaction. JSON is read and written with the injected ObjectMapper, and Jackson or I/O
 * failures are rethrown unchecked.
 */
package com.telralix.nexus.repository.nuget.orient.internal.v3;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Orient implementation of {@link NugetV3ProxyRepositorySignaturesFacet}.
 */
@Facet.Exposed
public class OrientNugetV3ProxyRepositorySignaturesFacet
    extends FacetSupport
    implements NugetV3ProxyRepositorySignaturesFacet
{
  private final ObjectMapper objectMapper;

  @Inject
  public OrientNugetV3ProxyRepositorySignaturesFacet(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @TransactionalTouchBlob
  public Optional<Asset> getRepositorySignaturesIndexAsset(final String assetPath) {
    final Repository repository = getRepository();
    return Optional.ofNullable(OrientNugetAssetUtils.findAssetWithName(storageTx(), assetPath, repository));
  }

  @Override
  @TransactionalTouchBlob
  public Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(final String assetPath) {
    // Slashes are trimmed so the path matches the stored asset name.
    final Optional<Asset> assetOptional = getRepositorySignaturesIndexAsset(NugetV3ProxyUtil.trimSlashes(assetPath));

    return assetOptional
        .filter(a -> a.blobRef() != null)
        .map(asset -> {
          final Content content = OrientNugetAssetUtils.toContent(asset,
              storageTx().requireBlob(asset.requireBlobRef()));

          return serializeRepositorySignaturesIndex(content);
        });
  }

  @Override
  public Optional<Certificate> getRepositorySignaturesCertificate(
      final RepositorySignaturesIndex repositorySignaturesIndex,
      final String certificateFingerprint)
  {
    // Compares each certificate's fingerprint value with exact equality and returns any match, or
    // empty when none matches, including when the fingerprint is null.
    return repositorySignaturesIndex.getSigningCertificates().stream()
        .filter(certificate -> certificate.getFingerprints().getValue().equals(certificateFingerprint))
        .findAny();
  }

  /**
   * Valid only inside an active unit of work.
   */
  private StorageTx storageTx() {
    return UnitOfWork.currentTx();
  }

  @Override
  public Content rewriteRepositorySignaturesIndex(final Content content, final String repositorySignaturesPath) {
    final RepositorySignaturesIndex repositorySignaturesIndex = serializeRepositorySignaturesIndex(content);

    NugetV3ProxyUtil.rewriteRepositorySignaturesIndex(
        repositorySignaturesIndex,
        repositorySignaturesPath,
        getRepository().getUrl()
    );

    byte[] body = deserializeRepositorySignaturesIndex(repositorySignaturesIndex);

    BytesPayload bytesPayload = new BytesPayload(body, content.getContentType());

    Content newContent = new Content(bytesPayload);
    // All attributes of the incoming content are copied onto the rewritten content.
    newContent.getAttributes().backing().putAll(content.getAttributes().backing());

    return newContent;
  }

  /**
   * Writes the index as JSON bytes and wraps a Jackson failure in a RuntimeException.
   */
  private byte[] deserializeRepositorySignaturesIndex(final RepositorySignaturesIndex repositorySignaturesIndex) {
    try {
      return objectMapper.writeValueAsBytes(repositorySignaturesIndex);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses the payload's JSON into an index, closing the stream and wrapping any I/O failure in a
   * RuntimeException.
   */
  private RepositorySignaturesIndex serializeRepositorySignaturesIndex(final Payload payload) {
    try (InputStream inputStream = payload.openInputStream()) {
      return objectMapper.readValue(inputStream, RepositorySignaturesIndex.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
