/*
 * Declares the operations a NuGet v3 proxy repository offers for its repository signatures index.
 * These cover finding the asset path for a request, fetching and rewriting the index for a remote
 * service against a base URL, storing it, reading it back, and looking up a certificate in it.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

/**
 * {@link NugetV3ProxyRepositorySignatures} facet exposes signature related handling
 * for proxy repository.
 */
@Facet.Exposed
public interface NugetV3ProxyRepositorySignatures
    extends Facet
{
  String getAssetPathRepositorySignaturesIndex(final Context context);

  Content getAndRewriteSignaturesIndex(final String remoteServiceId, final String nxrmBaseUrl);

  Content storeRepositorySignaturesIndex(final String assetPath, final Content index) throws IOException;

  /**
   * An absent index is given as an empty Optional, not null.
   */
  Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(final String remoteServiceId);

  Optional<Certificate> getRepositorySignaturesCertificate(final RepositorySignaturesIndex index, final String repositorySignatureId);
}
