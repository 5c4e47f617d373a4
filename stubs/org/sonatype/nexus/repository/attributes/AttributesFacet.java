// Stand-in for the host's API: the facet that keeps a repository's own attributes (none are called here).
package org.sonatype.nexus.repository.attributes;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface AttributesFacet
    extends Facet
{
}
