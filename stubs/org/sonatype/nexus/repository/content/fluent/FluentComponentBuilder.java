// Stand-in for the host's API: finds or creates a component by name and version.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

public interface FluentComponentBuilder
{
  FluentComponentBuilder version(String version);

  Optional<FluentComponent> find();

  FluentComponent getOrCreate();
}
