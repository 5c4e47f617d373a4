// Stand-in for the host's API: one request's passage through a route's handler chain.
package org.sonatype.nexus.repository.view;

import java.util.Iterator;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.Repository;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final AttributesMap attributes = new AttributesMap();

  private Iterator<Handler> handlers;

  public Context(final Repository repository, final Request request) {
    this.repository = repository;
    this.request = request;
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  /**
   * Starts the given route's chain with its first handler.
   */
  Response start(final Route route) throws Exception {
    handlers = route.getHandlers().iterator();
    return proceed();
  }

  /**
   * Hands the request to the next handler of the chain.
   */
  public Response proceed() throws Exception {
    if (!handlers.hasNext()) {
      throw new IllegalStateException("End of the handler chain: " + request.getPath());
    }
    return handlers.next().handle(this);
  }
}
