// Stand-in for the host's API: deletes a repository's components and assets.
package org.sonatype.nexus.repository.content.maintenance;

import java.util.Set;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.Asset;

@Facet.Exposed
public interface ContentMaintenanceFacet
    extends Facet
{
  Set<String> deleteAsset(Asset asset);
}
