// Stand-in for the host's API: base of search contributions, escaping query string syntax.
package org.sonatype.nexus.repository.search.query;

public abstract class ElasticSearchContributionSupport
    implements ElasticSearchContribution
{
  private static final String SPECIAL = "+-=&|><!(){}[]^\"~*?:\\/";

  /**
   * The value with each character that query string syntax reads escaped by a backslash.
   */
  protected String escape(final String value) {
    StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      if (SPECIAL.indexOf(c) >= 0) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }
}
