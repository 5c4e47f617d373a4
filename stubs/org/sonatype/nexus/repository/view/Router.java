// Stand-in for the host's API: tries the routes in the order they were added; the first match serves.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.Repository;

public class Router
{
  private final List<Route> routes;

  private final Route defaultRoute;

  public Router(final List<Route> routes, final Route defaultRoute) {
    this.routes = routes;
    this.defaultRoute = defaultRoute;
  }

  public Response dispatch(final Repository repository, final Request request) throws Exception {
    for (Route route : routes) {
      Context context = new Context(repository, request);
      if (route.getMatcher().matches(context)) {
        return context.start(route);
      }
    }
    return new Context(repository, request).start(defaultRoute);
  }

  public static class Builder
  {
    private final List<Route> routes = new ArrayList<>();

    private Route defaultRoute;

    public Builder route(final Route route) {
      routes.add(route);
      return this;
    }

    public Builder defaultHandlers(final Handler... handlers) {
      defaultRoute = new Route(context -> true, List.of(handlers));
      return this;
    }

    public Router create() {
      return new Router(new ArrayList<>(routes), defaultRoute);
    }
  }
}
