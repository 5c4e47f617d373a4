// Stand-in for the host's API: the plain component maintenance facet the recipes attach.
package org.sonatype.nexus.repository.storage;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class DefaultComponentMaintenanceImpl
    extends FacetSupport
    implements ComponentMaintenance
{
}
