// Stand-in for the host's API: the plain attributes facet the recipes attach.
package org.sonatype.nexus.repository.attributes;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class AttributesFacetImpl
    extends FacetSupport
    implements AttributesFacet
{
}
