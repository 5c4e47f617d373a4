// Stand-in for the host's API: the stock handler that times the rest of the chain.
package org.sonatype.nexus.repository.view.handlers;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

@Named
@Singleton
public class TimingHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    long start = System.nanoTime();
    try {
      return context.proceed();
    }
    finally {
      log.debug("{} {} took {} ms", context.getRequest().getAction(), context.getRequest().getPath(),
          (System.nanoTime() - start) / 1_000_000);
    }
  }
}
