// Stand-in for the host's API: stored content of the datastore-style storage, with its attributes.
package org.sonatype.nexus.repository.content;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface RepositoryContent
{
  NestedAttributesMap attributes();
}
