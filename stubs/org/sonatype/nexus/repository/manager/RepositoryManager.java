// Stand-in for the host's API: the repositories by name.
package org.sonatype.nexus.repository.manager;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;

public interface RepositoryManager
{
  @Nullable
  Repository get(String name);

  Iterable<Repository> browse();
}
