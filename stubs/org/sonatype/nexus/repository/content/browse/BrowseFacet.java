// Stand-in for the host's API: the browse tree of a repository; the stand-in keeps none.
package org.sonatype.nexus.repository.content.browse;

import javax.inject.Named;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;

@Named
@Facet.Exposed
public class BrowseFacet
    extends FacetSupport
{
}
