// Stand-in for the host's API: matches a path template and keeps its tokens in the context.
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.Map;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class TokenMatcher
    implements Matcher
{
  private final TokenParser parser;

  public TokenMatcher(final String template) {
    this.parser = new TokenParser(template);
  }

  @Override
  public boolean matches(final Context context) {
    Map<String, String> tokens = parser.parse(context.getRequest().getPath());
    if (tokens == null) {
      return false;
    }
    context.getAttributes().set(State.class, new State(parser.getTemplate(), tokens));
    return true;
  }

  public static class State
  {
    private final String pattern;

    private final Map<String, String> tokens;

    public State(final String pattern, final Map<String, String> tokens) {
      this.pattern = pattern;
      this.tokens = tokens;
    }

    public String pattern() {
      return pattern;
    }

    public Map<String, String> getTokens() {
      return tokens;
    }
  }
}
