// Stand-in for the host's API: keeps a repository's components in the search index; the stand-in searches the
// stored components directly.
package org.sonatype.nexus.repository.content.search;

import javax.inject.Named;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;

@Named
@Facet.Exposed
public class SearchFacet
    extends FacetSupport
{
}
