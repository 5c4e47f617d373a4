// Stand-in for the host's API: the facet through which the host deletes components (not called here).
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface ComponentMaintenance
    extends Facet
{
}
