/*
 * Reads a cached repository signatures index from the repository's content store, parses its JSON
 * into a RepositorySignaturesIndex and finds signing certificates in it by fingerprint. It also
 * takes an incoming index payload, rewrites it with the signatures path and this repository's URL,
 * and re-encodes it as new Content. All JSON reading and writing goes through the one injected
 * ObjectMapper. Asset lookups go through the repository's ContentFacet, so that facet must be
 * present on the attached repository.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyRepositorySignaturesFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.prependIfMissing;

/**
 * Prototype scope gives a fresh instance on each request, so the repository this facet is attached
 * to is not shared between repositories.
 */
@Scope("prototype")
@Component
@Facet.Exposed
public class NugetV3ProxyRepositorySignaturesFacetImpl
    extends FacetSupport
    implements NugetV3ProxyRepositorySignaturesFacet
{
  /**
   * Used both to parse index JSON and to write it back; the constructor rejects null.
   */
  private final ObjectMapper objectMapper;

  @Autowired
  public NugetV3ProxyRepositorySignaturesFacetImpl(final ObjectMapper objectMapper) {
    this.objectMapper = requireNonNull(objectMapper);
  }

  @Override
  public Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(final String assetPath) {
    // Empty when no asset exists at the normalised path.
    Optional<FluentAsset> assetOptional = getRepositorySignaturesIndexAsset(assetPath);
    // Assets without a blob are filtered out, so a record with no stored bytes gives an empty
    // result instead of a download; a JSON parse failure is thrown as a RuntimeException.
    return assetOptional.filter(Asset::hasBlob)
        .map(asset -> serializeRepositorySignaturesIndex(asset.download()));
  }

  @Override
  public Optional<Certificate> getRepositorySignaturesCertificate(
      RepositorySignaturesIndex repositorySignaturesIndex,
      String certificateFingerprint)
  {
    // Matches each certificate's fingerprint value against the argument with exact, case-sensitive
    // equality; an empty certificate list or no match gives an empty Optional, and with several
    // matches any one may be returned.
    return repositorySignaturesIndex.getSigningCertificates().stream()
        .filter(certificate -> certificate.getFingerprints().getValue().equals(certificateFingerprint))
        .findAny();
  }

  private Optional<FluentAsset> getRepositorySignaturesIndexAsset(String assetPath) {
    // Paths are looked up with a leading slash: "v3/index.json" becomes "/v3/index.json", while
    // "/v3/index.json" is left as is.
    return facet(ContentFacet.class).assets().path(prependIfMissing(assetPath, "/")).find();
  }

  @Override
  public Content rewriteRepositorySignaturesIndex(final Content content, final String repositorySignaturesPath) {
    RepositorySignaturesIndex repositorySignaturesIndex = serializeRepositorySignaturesIndex(content);
    // Mutates the parsed index in place; only the changed object is encoded below.
    NugetV3ProxyUtil.rewriteRepositorySignaturesIndex(
        repositorySignaturesIndex,
        repositorySignaturesPath,
        getRepository().getUrl());

    byte[] body = deserializeRepositorySignaturesIndex(repositorySignaturesIndex);
    // The original content type is kept for the rewritten body.
    BytesPayload bytesPayload = new BytesPayload(body, content.getContentType());
    Content newContent = new Content(bytesPayload);

    // Copies every attribute of the original content onto the new one, so handlers later in the
    // chain still see them after the body is replaced.
    newContent.getAttributes().backing().putAll(content.getAttributes().backing());

    return newContent;
  }

  private byte[] deserializeRepositorySignaturesIndex(RepositorySignaturesIndex repositorySignaturesIndex) {
    try {
      return objectMapper.writeValueAsBytes(repositorySignaturesIndex);
    }
    catch (JsonProcessingException e) {
      // Wraps the checked exception so callers of the rewrite need not declare it.
      throw new RuntimeException(e);
    }
  }

  private RepositorySignaturesIndex serializeRepositorySignaturesIndex(Payload payload) {
    // Try-with-resources closes the payload stream even when parsing throws.
    try (InputStream inputStream = payload.openInputStream()) {
      return objectMapper.readValue(inputStream, RepositorySignaturesIndex.class);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
