// Stand-in for the host's API: a matcher with its chain of handlers.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

public class Route
{
  private final Matcher matcher;

  private final List<Handler> handlers;

  public Route(final Matcher matcher, final List<Handler> handlers) {
    this.matcher = matcher;
    this.handlers = handlers;
  }

  public Matcher getMatcher() {
    return matcher;
  }

  public List<Handler> getHandlers() {
    return handlers;
  }

  public static class Builder
  {
    private Matcher matcher;

    private final List<Handler> handlers = new ArrayList<>();

    public Builder matcher(final Matcher matcher) {
      this.matcher = matcher;
      return this;
    }

    public Builder handler(final Handler handler) {
      handlers.add(handler);
      return this;
    }

    public Route create() {
      if (matcher == null) {
        throw new IllegalStateException("Route without matcher");
      }
      return new Route(matcher, new ArrayList<>(handlers));
    }
  }
}
