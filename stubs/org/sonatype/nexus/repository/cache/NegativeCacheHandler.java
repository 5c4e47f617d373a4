// Stand-in for the host's API: the stock handler that answers 404 at once for a path the remote lately lacked,
// and remembers the 404s the rest of the chain gives.
package org.sonatype.nexus.repository.cache;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

@Named
@Singleton
public class NegativeCacheHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    NegativeCacheFacet negativeCache = context.getRepository().facet(NegativeCacheFacet.class);
    String key = context.getRequest().getPath();
    if (negativeCache.isNotFound(key)) {
      return HttpResponses.notFound();
    }
    Response response = context.proceed();
    if (response.getStatus().getCode() == 404) {
      negativeCache.putNotFound(key);
    }
    return response;
  }
}
