// Stand-in for the host's API: a format's replication facet over the Orient-style storage.
package org.sonatype.nexus.repository.storage;

import java.io.IOException;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;

@Facet.Exposed
public abstract class OrientReplicationFacetSupport
    extends FacetSupport
{
  public abstract void doReplicate(String path, AssetBlob assetBlob, NestedAttributesMap assetAttributes,
                                   NestedAttributesMap componentAttributes) throws IOException;

  public abstract boolean doReplicateDelete(String path) throws IOException;
}
