// Stand-in for the host's API: the host's search, in memory. A search field's contribution (the bean named
// after the field) gives its query; each query string query is run over the stored components' assets.
package org.sonatype.nexus.repository.search.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageDatabase;

@Named
@Singleton
public class SearchQueryService
{
  private final Map<String, ElasticSearchContribution> contributions;

  private final StorageDatabase database;

  @Inject
  public SearchQueryService(final Map<String, ElasticSearchContribution> contributions, final StorageDatabase database) {
    this.contributions = contributions;
    this.database = database;
  }

  /**
   * The stored components that the field's contribution finds for the value.
   */
  public List<Component> search(final String field, final String value) {
    List<QueryBuilder> queries = new ArrayList<>();
    contributions.entrySet().stream()
        .filter(entry -> entry.getKey().endsWith(field) || named(entry.getValue()).equals(field))
        .forEach(entry -> entry.getValue().contribute(queries::add, field, value));
    List<Component> found = new ArrayList<>();
    for (Component component : database.components.values()) {
      List<Asset> assets = database.assets.values().stream()
          .filter(asset -> component.getId().equals(asset.componentId())).toList();
      if (!queries.isEmpty() && queries.stream().allMatch(query -> assets.stream().anyMatch(asset -> matches(query, asset)))) {
        found.add(component);
      }
    }
    return found;
  }

  private static String named(final ElasticSearchContribution contribution) {
    Named named = contribution.getClass().getAnnotation(Named.class);
    return named == null ? "" : named.value();
  }

  /**
   * A query string query matches when the asset's field holds each of its words.
   */
  private static boolean matches(final QueryBuilder query, final Asset asset) {
    QueryStringQueryBuilder queryString = (QueryStringQueryBuilder) query;
    String[] words = queryString.queryString().replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ENGLISH).split("\\s+");
    return queryString.fields().keySet().stream().anyMatch(field -> {
      Object value = value(asset, field);
      String text = value == null ? "" : value.toString().toLowerCase(Locale.ENGLISH);
      return java.util.Arrays.stream(words).allMatch(text::contains);
    });
  }

  /**
   * The value at a field path such as assets.attributes.nuget.id.
   */
  private static Object value(final Asset asset, final String field) {
    Object value = asset.attributes().backing();
    for (String key : field.replaceFirst("^assets\\.attributes\\.", "").split("\\.")) {
      if (!(value instanceof Map)) {
        return null;
      }
      value = ((Map<?, ?>) value).get(key);
    }
    return value;
  }
}
