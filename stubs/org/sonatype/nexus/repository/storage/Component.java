// Stand-in for the host's API: a stored component (a package id and version).
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

public class Component
    extends MetadataNode<Component>
{
  private String group;

  private String version;

  @Nullable
  public String group() {
    return group;
  }

  public Component group(final String group) {
    this.group = group;
    return this;
  }

  @Nullable
  public String version() {
    return version;
  }

  public Component version(final String version) {
    this.version = version;
    return this;
  }

  public String requireVersion() {
    if (version == null) {
      throw new IllegalStateException("Missing version: " + name());
    }
    return version;
  }
}
