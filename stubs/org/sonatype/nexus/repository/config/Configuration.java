// Stand-in for the host's API: a repository's configuration, its name and attributes by section.
package org.sonatype.nexus.repository.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration
{
  private String repositoryName;

  private Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  /**
   * Derived from the name here; in the host the repository id is its own stored value.
   */
  public org.sonatype.nexus.common.entity.EntityId getRepositoryId() {
    return new org.sonatype.nexus.common.entity.EntityId(repositoryName);
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public org.sonatype.nexus.common.collect.NestedAttributesMap attributes(final String key) {
    return new org.sonatype.nexus.common.collect.NestedAttributesMap(key,
        attributes.computeIfAbsent(key, k -> new LinkedHashMap<>()));
  }
}
