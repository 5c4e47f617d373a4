// Stand-in for the host's API: base of format facets.
package org.sonatype.nexus.repository;

public abstract class FormatFacetSupport
    extends FacetSupport
    implements FormatFacet
{
}
