// Stand-in for the host's API: a format's part of a search query, for one search field.
package org.sonatype.nexus.repository.search.query;

import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;

public interface ElasticSearchContribution
{
  void contribute(Consumer<QueryBuilder> query, String type, String value);
}
