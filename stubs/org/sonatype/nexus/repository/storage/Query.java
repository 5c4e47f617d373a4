// Stand-in for the host's API: a query over stored components or assets, evaluated in memory.
package org.sonatype.nexus.repository.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Query
{
  private final List<Object[]> conditions;

  private Query(final List<Object[]> conditions) {
    this.conditions = conditions;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Whether the node meets every condition. Fields: name, ci_name (the name lowercased), group,
   * version, version.toLowerCase(), or attributes.a.b for a nested attribute.
   */
  public boolean matches(final MetadataNode<?> node) {
    return conditions.stream().allMatch(c -> Objects.equals(String.valueOf(value(node, (String) c[0])), c[1]));
  }

  private static Object value(final MetadataNode<?> node, final String field) {
    switch (field) {
      case "name":
        return node.name();
      case "ci_name":
        return node.name().toLowerCase(Locale.ENGLISH);
      case "group":
        return node instanceof Component ? ((Component) node).group() : null;
      case "version":
        return node instanceof Component ? ((Component) node).version() : null;
      case "version.toLowerCase()":
        String version = node instanceof Component ? ((Component) node).version() : null;
        return version == null ? null : version.toLowerCase(Locale.ENGLISH);
      default:
        // Only the fields above and attributes paths are known here, and any other field throws,
        // whereas the host passes the field on to its database query.
        if (!field.startsWith("attributes.")) {
          throw new IllegalArgumentException("Unknown field: " + field);
        }
        String[] path = field.substring("attributes.".length()).split("\\.");
        org.sonatype.nexus.common.collect.NestedAttributesMap map = node.attributes();
        for (int i = 0; i < path.length - 1; i++) {
          map = map.child(path[i]);
        }
        return map.get(path[path.length - 1]);
    }
  }

  public static class Builder
  {
    private final List<Object[]> conditions = new ArrayList<>();

    private String field;

    public Builder where(final String field) {
      this.field = field;
      return this;
    }

    public Builder and(final String field) {
      return where(field);
    }

    public Builder eq(final Object value) {
      conditions.add(new Object[]{field, String.valueOf(value)});
      return this;
    }

    public Query build() {
      return new Query(new ArrayList<>(conditions));
    }
  }
}
