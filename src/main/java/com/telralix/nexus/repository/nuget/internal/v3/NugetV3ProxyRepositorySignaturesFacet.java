package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.Optional;

import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;

/**
 * A proxy's copy of its upstream's repository signatures index and the certificates it names.
 */
@Facet.Exposed
public interface NugetV3ProxyRepositorySignaturesFacet
    extends Facet
{
  /**
   * The stored index at the asset path, as the upstream gave it.
   */
  Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(String assetPath);

  /**
   * The index's certificate of the fingerprint.
   */
  Optional<Certificate> getRepositorySignaturesCertificate(RepositorySignaturesIndex repositorySignaturesIndex,
                                                           String certificateFingerprint);

  /**
   * The index with its certificates at this repository, beside the index's path.
   */
  Content rewriteRepositorySignaturesIndex(Content content, String repositorySignaturesPath);
}
