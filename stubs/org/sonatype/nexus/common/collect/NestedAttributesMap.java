// Stand-in for the host's API: attributes with nested child maps, as stored on components and assets.
package org.sonatype.nexus.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public class NestedAttributesMap
    extends AttributesMap
{
  private final String key;

  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    super(backing);
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
    return new NestedAttributesMap(name, (Map<String, Object>) value);
  }
}
