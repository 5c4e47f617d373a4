// Stand-in for the host's API: purges a proxy's components unused for some days; the stand-in purges on request only.
package org.sonatype.nexus.repository.purge;

import javax.inject.Named;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;

@Named
@Facet.Exposed
public class PurgeUnusedFacet
    extends FacetSupport
{
}
