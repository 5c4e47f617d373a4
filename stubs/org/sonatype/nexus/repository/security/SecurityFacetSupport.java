// Stand-in for the host's API: the host's sign-in and permissions are not rebuilt; every request is permitted.
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.view.Request;

public abstract class SecurityFacetSupport
    extends FacetSupport
    implements SecurityFacet
{
  @Override
  public void ensurePermitted(final Request request) {
    log.debug("Permitted: {} {}", request.getAction(), request.getPath());
  }
}
