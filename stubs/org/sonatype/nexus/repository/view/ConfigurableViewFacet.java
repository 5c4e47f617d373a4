// Stand-in for the host's API: the view facet a recipe configures with its router.
// The host wraps the plug-in's @Transactional methods in a unit of work; this stand-in has no such
// interceptors, so it opens one over the repository's storage (when it has one) for each request.
package org.sonatype.nexus.repository.view;

import java.util.Optional;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
public class ConfigurableViewFacet
    extends FacetSupport
    implements ViewFacet
{
  private Router router;

  public void configure(final Router router) {
    this.router = router;
  }

  @Override
  public Response dispatch(final Request request) throws Exception {
    Optional<StorageFacet> storage = getRepository().optionalFacet(StorageFacet.class);
    storage.ifPresent(s -> UnitOfWork.begin(s.txSupplier()));
    try {
      return router.dispatch(getRepository(), request);
    }
    finally {
      storage.ifPresent(s -> UnitOfWork.end());
    }
  }
}
