// Stand-in for the host's API: the facet that indexes a repository's components for the host's search.
package org.sonatype.nexus.repository.search;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface SearchFacet
    extends Facet
{
}
