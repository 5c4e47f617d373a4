/*
 * Runs before a repository-signatures certificate request and puts the proxy's stored signatures
 * index on it. The index's local path comes from the upstream's "RepositorySignatures" resource in
 * the service index. When that index isn't stored yet, a synthetic GET is sent through the
 * ProxyFacet to fetch and store it, and it is read again. The request then goes on with the index
 * attached.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

/**
 * Puts the repository signatures index on a certificate request, so that the proxy knows where upstream the
 * certificate of the fingerprint lies; the index is fetched first when it isn't stored yet. 404 when the
 * upstream offers no repository signatures.
 */
@Named
@Singleton
public class NugetV3ProxyRepositorySignaturesCertificatesHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Repository repository = context.getRepository();
    // The path is absent when the upstream service index lists no RepositorySignatures resource.
    Optional<String> indexPath = NugetV3ProxyUtil.localResourcePath(repository,
        context.getAttributes().require(ServiceIndex.class), "RepositorySignatures");
    if (indexPath.isEmpty()) {
      return HttpResponses.notFound();
    }
    NugetV3ProxyRepositorySignaturesFacet signatures = repository.facet(NugetV3ProxyRepositorySignaturesFacet.class);
    // The stored copy is tried first, so the upstream is asked only when nothing is stored yet.
    Optional<RepositorySignaturesIndex> index = signatures.getRepositorySignaturesIndex(indexPath.get());
    if (index.isEmpty()) {
      // A fresh GET context for the index path lets the ProxyFacet fetch and store the index as if
      // it had been requested directly.
      Context indexContext =
          new Context(repository, new Request.Builder().action(HttpMethods.GET).path(indexPath.get()).build());
      // The asset kind lets the proxy treat the fetched body as a repository signatures index.
      indexContext.getAttributes().set(AssetKind.class, AssetKind.REPOSITORY_SIGNATURES);
      indexContext.getAttributes().set("RETURNS_ORIGINAL_CONTENT", Boolean.TRUE);
      // The returned content is ignored; only the stored copy, read back below, is used.
      repository.facet(ProxyFacet.class).get(indexContext);
      index = signatures.getRepositorySignaturesIndex(indexPath.get());
    }
    // A fetch that stored nothing, for example on an upstream failure, still ends in 404 here.
    if (index.isEmpty()) {
      return HttpResponses.notFound();
    }
    // Handlers after this one read the index from the request attributes to find the certificate
    // upstream.
    context.getAttributes().set(RepositorySignaturesIndex.class, index.get());
    return context.proceed();
  }
}
