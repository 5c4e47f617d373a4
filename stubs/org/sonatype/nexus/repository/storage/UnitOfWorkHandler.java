// Stand-in for the host's API: opens a unit of work over the repository's storage for the rest of the chain.
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class UnitOfWorkHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    UnitOfWork.begin(context.getRepository().facet(StorageFacet.class).txSupplier());
    try {
      return context.proceed();
    }
    finally {
      UnitOfWork.end();
    }
  }
}
