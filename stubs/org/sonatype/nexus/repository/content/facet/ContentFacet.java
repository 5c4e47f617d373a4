// Stand-in for the host's API: a repository's datastore-style storage, through the fluent API.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

@Facet.Exposed
public interface ContentFacet
    extends Facet
{
  FluentComponents components();

  FluentAssets assets();

  FluentBlobs blobs();
}
