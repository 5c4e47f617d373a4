// Stand-in for the host's API: a stored component with its assets and attributes.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;

public interface FluentComponent
    extends Component
{
  Collection<FluentAsset> assets();

  NestedAttributesMap attributes(String key);

  FluentComponent withAttribute(String key, Object value);

  Repository repository();
}
