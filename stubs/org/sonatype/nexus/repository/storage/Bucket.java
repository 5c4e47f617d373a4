// Stand-in for the host's API: the storage bucket of one repository.
package org.sonatype.nexus.repository.storage;

public class Bucket
{
  private final String repositoryName;

  public Bucket(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }
}
