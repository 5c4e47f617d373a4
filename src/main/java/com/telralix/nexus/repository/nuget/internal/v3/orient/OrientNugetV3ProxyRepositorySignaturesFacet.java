/*
 * Handles a NuGet v3 proxy's repository signatures index: finding its stored asset, reading it
 * back, storing fetched copies, rewriting its links toward this repository and picking a signing
 * certificate by fingerprint. The asset name comes from getAssetPathRepositorySignaturesIndex, the
 * request path with slashes trimmed. The lookup methods use UnitOfWork.currentTx, so they need an
 * active transaction such as the one their TransactionalTouchBlob annotation sets up.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.orient.OrientNugetAssetUtils;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.io.IOException;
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
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

@Facet.Exposed
public class OrientNugetV3ProxyRepositorySignaturesFacet
    extends FacetSupport
{

  private final ObjectMapper objectMapper;

  @Inject
  public OrientNugetV3ProxyRepositorySignaturesFacet(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @TransactionalTouchBlob
  public Optional<Asset> getRepositorySignaturesIndexAsset(final String assetPath) {
    final StorageTx storageTx = UnitOfWork.currentTx();
    final Repository repository = getRepository();

    return Optional.ofNullable(OrientNugetAssetUtils.findAssetWithName(storageTx, assetPath, repository));
  }

  @TransactionalTouchBlob
  public Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(final String assetPath) {
    Optional<Asset> assetOptional = getRepositorySignaturesIndexAsset(assetPath);

    // An asset without a blob reference yields empty rather than reaching requireBlobRef; a
    // present reference whose blob is missing is left to requireBlob.
    return assetOptional.filter(asset -> asset.blobRef() != null)
        .map(asset -> {
          final StorageTx storageTx = UnitOfWork.currentTx();
          Content content = OrientNugetAssetUtils.toContent(asset, storageTx.requireBlob(asset.requireBlobRef()));
          return serializeRepositorySignaturesIndex(content);
        });
  }

  public Optional<Certificate> getRepositorySignaturesCertificate(final RepositorySignaturesIndex repositorySignaturesIndex,
                                                                  final String certificateFingerprint)
  {
    // Compares the exact fingerprint string; if several certificates match, any one may be
    // returned, and no match gives empty.
    return repositorySignaturesIndex.getSigningCertificates()
        .stream()
        .filter(certificate -> certificate.getFingerprints().getValue().equals(certificateFingerprint))
        .findAny();
  }

  public Content storeRepositorySignaturesIndex(final String assetPath, final Content content) throws IOException {
    return OrientNugetAssetUtils.storeContent(getRepository(), content, assetPath);
  }

  /**
   * Parses the index, rewrites its links from the signatures path and this repository's URL, and
   * rewraps it as bytes with the same content type.
   */
  public Content rewriteRepositorySignaturesIndex(final Content content, final String repositorySignaturesPath) {
    RepositorySignaturesIndex repositorySignaturesIndex = serializeRepositorySignaturesIndex(content);
    NugetV3ProxyUtil.rewriteRepositorySignaturesIndex(repositorySignaturesIndex, repositorySignaturesPath,
        getRepository().getUrl());
    byte[] body = deserializeRepositorySignaturesIndex(repositorySignaturesIndex);
    BytesPayload bytesPayload = new BytesPayload(body, content.getContentType());
    Content newContent = new Content(bytesPayload);
    // Copies the backing attribute map directly so every attribute of the fetched content carries
    // over.
    newContent.getAttributes().backing().putAll(content.getAttributes().backing());
    return newContent;
  }

  public String getAssetPathRepositorySignaturesIndex(final Context context) {
    // Uses the trimmed request path as the asset name so storing and later lookups use the same
    // key.
    return NugetV3ProxyUtil.trimSlashes(context.getRequest().getPath());
  }

  /**
   * Writes the index as JSON bytes; the checked Jackson exception becomes unchecked so the rewrite
   * method needs no throws clause.
   */
  private byte[] deserializeRepositorySignaturesIndex(final RepositorySignaturesIndex repositorySignaturesIndex) {
    try {
      return objectMapper.writeValueAsBytes(repositorySignaturesIndex);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses the content stream into the model and wraps IOException as unchecked so this can run
   * inside the Optional map lambda.
   */
  private RepositorySignaturesIndex serializeRepositorySignaturesIndex(Content content) {
    try {
      return objectMapper.readValue(content.openInputStream(), RepositorySignaturesIndex.class);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
