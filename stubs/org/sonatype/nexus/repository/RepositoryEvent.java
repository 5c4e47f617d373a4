// Stand-in for the host's API: an event about a repository.
package org.sonatype.nexus.repository;

public abstract class RepositoryEvent
{
  private final Repository repository;

  protected RepositoryEvent(final Repository repository) {
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }
}
