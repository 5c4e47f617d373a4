// Stand-in for the host's API: a component of the datastore-style storage.
package org.sonatype.nexus.repository.content;

public interface Component
    extends RepositoryContent
{
  String name();

  String version();
}
