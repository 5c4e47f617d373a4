// Stand-in for the host's API: the common part of stored components and assets.
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.joda.time.DateTime;

public abstract class MetadataNode<T>
{
  private String id;

  private String bucketId;

  private String format;

  private String name;

  private DateTime lastUpdated;

  private final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());

  @SuppressWarnings("unchecked")
  private T self() {
    return (T) this;
  }

  public String getId() {
    return id;
  }

  void setId(final String id) {
    this.id = id;
  }

  public String bucketId() {
    return bucketId;
  }

  T bucketId(final String bucketId) {
    this.bucketId = bucketId;
    return self();
  }

  public String format() {
    return format;
  }

  public T format(final String format) {
    this.format = format;
    return self();
  }

  public String name() {
    return name;
  }

  public T name(final String name) {
    this.name = name;
    return self();
  }

  public DateTime lastUpdated() {
    return lastUpdated;
  }

  void lastUpdated(final DateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public NestedAttributesMap attributes() {
    return attributes;
  }

  public NestedAttributesMap formatAttributes() {
    return attributes.child(format);
  }
}
