// Stand-in for the host's API: the repository's permission check of a request.
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Request;

@Facet.Exposed
public interface SecurityFacet
    extends Facet
{
  /**
   * Throws when the current user may not do the request.
   */
  void ensurePermitted(Request request);
}
