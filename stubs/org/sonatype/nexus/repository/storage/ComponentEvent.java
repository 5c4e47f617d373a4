// Stand-in for the host's API: posted when a component is created, updated or deleted.
package org.sonatype.nexus.repository.storage;

public class ComponentEvent
{
  private final String repositoryName;

  private final Component component;

  public ComponentEvent(final String repositoryName, final Component component) {
    this.repositoryName = repositoryName;
    this.component = component;
  }

  public boolean isLocal() {
    return true;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public Component getComponent() {
    return component;
  }
}
