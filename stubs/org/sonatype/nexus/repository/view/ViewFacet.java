// Stand-in for the host's API: the facet that serves a repository's requests.
package org.sonatype.nexus.repository.view;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface ViewFacet
    extends Facet
{
  Response dispatch(Request request) throws Exception;
}
