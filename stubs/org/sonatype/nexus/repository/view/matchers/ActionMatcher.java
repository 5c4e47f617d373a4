// Stand-in for the host's API: matches a request whose action (HTTP method) is one of those given.
package org.sonatype.nexus.repository.view.matchers;

import java.util.Arrays;
import java.util.List;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class ActionMatcher
    implements Matcher
{
  private final List<String> actions;

  public ActionMatcher(final String... actions) {
    this.actions = Arrays.asList(actions);
  }

  @Override
  public boolean matches(final Context context) {
    return actions.contains(context.getRequest().getAction());
  }
}
