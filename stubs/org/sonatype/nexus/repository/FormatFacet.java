// Stand-in for the host's API: tells a repository's sub format (such as NuGet "v3").
package org.sonatype.nexus.repository;

import javax.annotation.Nullable;

@Facet.Exposed
public interface FormatFacet
    extends Facet
{
  @Nullable
  String getSubFormat();
}
