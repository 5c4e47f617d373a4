// Stand-in for the host's API: matches a request whose path equals the given one.
package org.sonatype.nexus.repository.view.matchers;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class LiteralMatcher
    implements Matcher
{
  private final String literal;

  public LiteralMatcher(final String literal) {
    this.literal = literal;
  }

  @Override
  public boolean matches(final Context context) {
    return literal.equals(context.getRequest().getPath());
  }
}
