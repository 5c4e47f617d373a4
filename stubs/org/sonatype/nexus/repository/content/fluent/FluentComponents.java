// Stand-in for the host's API: the components of a repository in the datastore-style storage.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;

public interface FluentComponents
{
  FluentComponentBuilder name(String name);

  /**
   * The versions stored under the namespace and name.
   */
  Collection<String> versions(String namespace, String name);
}
