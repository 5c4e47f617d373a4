// Stand-in for the host's API: the stock handler that turns an illegal operation into 400.
package org.sonatype.nexus.repository.view.handlers;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.IllegalOperationException;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

@Named
@Singleton
public class ExceptionHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    try {
      return context.proceed();
    }
    catch (IllegalOperationException e) {
      log.warn("Illegal operation: {} {}: {}", context.getRequest().getAction(), context.getRequest().getPath(),
          e.getMessage());
      return HttpResponses.badRequest(e.getMessage());
    }
  }
}
