// Stand-in for the host's API: and, or and not over matchers.
package org.sonatype.nexus.repository.view.matchers.logic;

import java.util.Arrays;

import org.sonatype.nexus.repository.view.Matcher;

public class LogicMatchers
{
  private LogicMatchers() {
  }

  public static Matcher and(final Matcher... matchers) {
    return context -> Arrays.stream(matchers).allMatch(m -> m.matches(context));
  }

  public static Matcher or(final Matcher... matchers) {
    return context -> Arrays.stream(matchers).anyMatch(m -> m.matches(context));
  }

  public static Matcher not(final Matcher matcher) {
    return context -> !matcher.matches(context);
  }
}
