/*
 * For a non-null value, this singleton escapes it, wraps it in a query string query on the field
 * named by type, and hands that query to the consumer, once per call.
 */
package com.telralix.nexus.repository.nuget.internal.search;

import java.util.function.Consumer;

import javax.inject.Named;
import javax.inject.Singleton;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.sonatype.nexus.repository.search.query.ElasticSearchContributionSupport;

/**
 * Adds an escaped query string query on summary to the elasticsearch query
 *
 */
@Named("assets.attributes.nuget.summary")
@Singleton
public class NugetSummaryElasticSearchContribution
    extends ElasticSearchContributionSupport
{
  @Override
  public void contribute(final Consumer<QueryBuilder> query, final String type, final String value) {
    // With a null value this method returns at once and the consumer gets nothing; any other
    // value, even an empty one, adds a clause.
    if (value != null) {
      String escaped = escape(value);
      query.accept(QueryBuilders.queryStringQuery(escaped).field(type));
    }
  }
}
