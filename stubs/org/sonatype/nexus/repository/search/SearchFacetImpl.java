// Stand-in for the host's API: the plain search facet the recipes attach.
package org.sonatype.nexus.repository.search;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class SearchFacetImpl
    extends FacetSupport
    implements SearchFacet
{
}
